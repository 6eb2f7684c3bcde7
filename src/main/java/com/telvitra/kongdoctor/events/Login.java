/*
 * Holds login and profile event payloads. These are a login request with name and password, logout
 * request and response, and a login state event with the JsonResult and LoginInfo. There are also
 * profile get and update requests with their responses, and a verification-code request keyed by
 * phone number.
 */
package com.telvitra.kongdoctor.events;

import com.telvitra.kongdoctor.bean.JsonResult;
import com.telvitra.kongdoctor.bean.LoginInfo;
import com.telvitra.kongdoctor.bean.ProfileInfo;

public class Login {

	public static class DoLoginEvent {
		public String userName;
		public String userPass;
		/**
		 * Stores name and password exactly as given, with no trimming or null check.
		 */
		public DoLoginEvent(String uName, String uPass) {
			userName = uName;
			userPass = uPass;
		}
	}
	
	public static class DoLoginOutReqEvent {
		public String userName;
	}
	
	public static class LoginOutResEvent {
		public JsonResult jsonResult;
	}
	
	public static class LoginStateEvent {
		public JsonResult jsonResult;
		public LoginInfo loginInfo;
	}
	
	public static class ProfileGetReqEvent {
	}
	
	public static class ProfileGetResEvent {
		public JsonResult jsonResult;
		public ProfileInfo profileInfo;
	}
	
	public static class ProfileUpdateReqEvent {
		
		/**
		 * The false default never survives construction, since the only constructor assigns the
		 * flag from its argument.
		 */
		public boolean hasAvatarChanged = false;
		public ProfileInfo profileInfo;
		public ProfileUpdateReqEvent(ProfileInfo profileInfo, boolean hasAvatarChanged) {
			this.profileInfo = profileInfo;
			this.hasAvatarChanged = hasAvatarChanged;
		}
	}
	
	public static class ProfileUpdateResEvent {
		public JsonResult jsonResult;
	}
	public static class GetPhoneCodeResEvent {
		public JsonResult jsonResult;
	}
	public static class GetVerifyCodeReqEvent {
		public GetVerifyCodeReqEvent(String phone) {
			mPhone = phone;
		}
		public String mPhone;
	}
}
