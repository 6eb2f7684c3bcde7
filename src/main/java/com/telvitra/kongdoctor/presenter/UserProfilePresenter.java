/*
 * Keeps an editable copy of the user's profile, fetches and updates it through event-bus requests,
 * and saves it as JSON through AppConfig. Setters change the copy and mark it dirty. updateProfile
 * saves and sends the copy only when it is dirty. A successful update reply clears the flags and
 * fetches the profile again, and that reply replaces the copy and notifies the view. init must run
 * first so the replies reach this presenter.
 */
package com.telvitra.kongdoctor.presenter;

import android.content.Context;
import android.util.Log;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.bean.ProfileInfo;
import com.telvitra.kongdoctor.events.Login;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class UserProfilePresenter extends BasePresenter {
	public interface IProfileeView {
		void onProfileGet(int resultCode, ProfileInfo info);
		void onProfileUpdateError();
		Context getContext();
	}
	
	public ProfileInfo mProfileInfo = new ProfileInfo();
	
	private IProfileeView mProfileView;
	/**
	 * Keeps repeated init calls from registering twice; release clears it so init can register
	 * again.
	 */
	private boolean mIsInited;
	private boolean mHasChanged = false;
	/**
	 * Only setAvatar sets this, and it goes with the update request so the request marks that the
	 * avatar changed.
	 */
	private boolean mHasNewAvatar = false;
	
	private Gson gson = new Gson();

	public UserProfilePresenter(IProfileeView view) {
		mProfileView = view;
	}

	public void init() {
		if(!mIsInited){
			mIsInited = true;
			EventBus.getDefault().register(this);
		}
	}

	public void release() {
		mIsInited = false;
		EventBus.getDefault().unregister(this);
	}

	public void getProfile() {
		EventBus.getDefault().post(new Login.ProfileGetReqEvent());
	}

	public void setAvatar(String url) {
		mProfileInfo.avatar = url;
		mHasChanged = true;
		mHasNewAvatar = true;
	}

	public void setFirstName(String name) {
		mProfileInfo.first_name = name;
		mHasChanged = true;
	}

	public void setLastName(String name) {
		mProfileInfo.last_name = name;
		mHasChanged = true;
	}

	public void setGender(int gender) {
		mProfileInfo.gender = gender;
		mHasChanged = true;
	}

	public void updateProfile() {
		// Nothing is saved or sent unless a setter ran since the last successful get or update
		// reply.
		if (mHasChanged || mHasNewAvatar) {
			AppConfig.saveProfileInfoStr(mProfileView.getContext(), gson.toJson(mProfileInfo));
			EventBus.getDefault().post(new Login.ProfileUpdateReqEvent(mProfileInfo, mHasNewAvatar));
			Log.e("mybill update", "update profile: "+mProfileInfo.avatar);
		}
	}

	@Subscribe
	public void onEvent(Login.ProfileGetResEvent event) {
		// A failed get reply leaves the local copy and the flags as they were, and the view is not
		// called.
		if (event.jsonResult.result == ErrorCode.SUCESS) {
			// The server's object replaces the whole local copy, and the flags are cleared below,
			// so edits made before this reply arrived are lost.
			mProfileInfo = event.profileInfo;
			AppConfig.profileInfo = mProfileInfo;
			AppConfig.saveProfileInfoStr(mProfileView.getContext(), gson.toJson(mProfileInfo));
			mProfileView.onProfileGet(ErrorCode.SUCESS, event.profileInfo);
			mHasChanged = false;
			mHasNewAvatar = false;
			Log.e("mybill get", mProfileInfo.first_name+" "+mProfileInfo.last_name+" "+mProfileInfo.gender+" "+mProfileInfo.avatar);
		}
	}

	@Subscribe
	public void onEvent(Login.ProfileUpdateResEvent event) {
		if (event.jsonResult.result == ErrorCode.SUCESS) {
			mHasChanged = false;
			mHasNewAvatar = false;
			Log.e("mybill update", "update profile ok");
			// Fetching again makes the server's version the local copy and ends in onProfileGet on
			// the view.
			getProfile();
		} else {
			mProfileView.onProfileUpdateError();
		}
	}
}
