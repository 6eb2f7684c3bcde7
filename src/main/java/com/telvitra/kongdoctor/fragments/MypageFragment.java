/*
 * Side-menu profile page. It shows the avatar, name and phone from AppConfig.profileInfo, or only
 * the login phone when no profile is cached, plus entries that post SwitchFragmentEvent on
 * EventBus to open orders, profile, settings and, outside custom mode, a web page. The presenter
 * is created and initialized in onCreate and fetches the profile on the next resume when
 * updateOnresume is set; a successful onProfileGet redraws the views on the handler thread.
 * Tapping the avatar starts a chain through onActivityResult: pick an image, crop it, then hand it
 * to the presenter.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.ServerConstants;
import com.telvitra.kongdoctor.bean.LoginInfo;
import com.telvitra.kongdoctor.bean.ProfileInfo;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.presenter.LoginManager;
import com.telvitra.kongdoctor.presenter.UserProfilePresenter;
import com.telvitra.kongdoctor.utils.GetPathFromUri4kitkat;
import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

public class MypageFragment extends BaseFragment implements UserProfilePresenter.IProfileeView{
	private UserProfilePresenter mUserProfilePresenter;
	private View fragView;
	/**
	 * Shared instance returned by getInstance; onDestroy clears it, so the next call builds a new
	 * fragment.
	 */
	private static MypageFragment mypageFragment;

	/**
	 * Request codes that onActivityResult uses to tell the picker result from the crop result.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int CROP_IMAGE = 2;
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/usericon.jpg";
	/**
	 * Set on attach and when no profile is cached, then cleared on the next resume, so each
	 * request triggers one profile fetch.
	 */
	private boolean updateOnresume = true;
	/**
	 * The crop activity writes its output here, and the CROP_IMAGE branch reads it back.
	 */
	private Uri imageUri = Uri.parse("file:///sdcard/usericon.jpg");
	private Handler mHandler = new Handler();

	 /**
	  * synchronized so callers on different threads all receive the same instance.
	  */
	 public static synchronized MypageFragment getInstance() {
	    	if (mypageFragment == null)
	    		mypageFragment = new MypageFragment();
	        return mypageFragment;
	    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.slidingmenu, container, false);
		fragView = view;
		initviews(view);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserProfilePresenter = new UserProfilePresenter(this);
		mUserProfilePresenter.init();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mUserProfilePresenter != null && updateOnresume) {
			updateOnresume = false;
			mUserProfilePresenter.getProfile();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mUserProfilePresenter.release();
		mypageFragment = null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		updateOnresume = true;
	}
	
	private void initviews(View view) {
		// Runs on first inflation and again after each successful profile fetch; fields that are
		// null keep their current text.
		ProfileInfo profileInfo = AppConfig.profileInfo;
		if(AppConfig.profileInfo != null) {
			if(profileInfo.avatar != null && profileInfo.avatar.length() > 0) {
				Uri uri = Uri.parse(profileInfo.avatar);
				SimpleDraweeView simpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.iv_usericon);
				simpleDraweeView.setImageURI(uri);
			}
			if(profileInfo.first_name != null && profileInfo.last_name != null) {
				TextView usernameView = (TextView) view.findViewById(R.id.tv_username);
				// Both parts are needed; they are joined first then last, with no separator.
				usernameView.setText(profileInfo.first_name + profileInfo.last_name);
			}
			if(profileInfo.phone != null) {
				TextView phone = (TextView) view.findViewById(R.id.tv_phone);
				phone.setText(profileInfo.phone);
			}
		} else {
			// With no cached profile, the next resume asks the presenter for one.
			updateOnresume = true;
			TextView usernameView = (TextView) view.findViewById(R.id.tv_username);
			TextView phone = (TextView) view.findViewById(R.id.tv_phone);
			LoginInfo loginInfo = LoginManager.getInstance().getLoginInfo();
			if(loginInfo != null) {
				if(loginInfo.phone != null) {
					phone.setText(loginInfo.phone);
				}
			}
		}
		view.findViewById(R.id.iv_usericon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// ACTION_GET_CONTENT with an image type lets the user choose from any source; the
				// choice returns under PICK_IMAGE.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE);
			}
		});
		
		// MYorder
		View myorder = view.findViewById(R.id.tv_myorder);
		myorder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ViewAction.SwitchFragmentEvent event = new ViewAction.SwitchFragmentEvent(FragmentId.EOrderListFragment);										
				EventBus.getDefault().post(event);
			}
		});		
		
		// MyProfile
		View myprofile = view.findViewById(R.id.tv_myprofile);
		myprofile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EUserProfileFragment));
			}
		});
		
		// My Setting
		View setting = view.findViewById(R.id.tv_setting);
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EAppSettingFragment));
			}
		});
		View study = view.findViewById(R.id.tv_study);
		// The study entry becomes visible and clickable only outside custom mode.
		if(!AppConfig.isCustomMode()) {
			study.setVisibility(View.VISIBLE);
			study.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					bundle.putString(WebFragment.KEY_URL, ServerConstants.SERVER_URL + "/n/page/workerknown/");
					bundle.putString(WebFragment.KEY_TITLE, "充电站");
					EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EWebFragment, bundle));
				}
			});
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored in both steps.
		if(resultCode == Activity.RESULT_OK) {
			// the crop result may come back without an intent, since the image is written to imageUri
			Uri uri = data != null ? data.getData() : null;
			if (requestCode == PICK_IMAGE) {
				// Turns the picked content URI into a file path, then wraps it as a file URI for
				// the crop intent.
				String path = GetPathFromUri4kitkat.getPath(getActivity(), uri);
				Uri myuri = Uri.parse("file://"+path);
				if(myuri != null) {
					// Asks for a square 480 by 480 crop written to imageUri.
					cropImageUri(myuri, imageUri, 480, 480, CROP_IMAGE);
				}
			} else if(requestCode == CROP_IMAGE) {
				// Shows the cropped image at once, then passes its file path to the presenter and
				// uploads the profile.
				SimpleDraweeView simpleDraweeView = (SimpleDraweeView) fragView.findViewById(R.id.iv_usericon);
				simpleDraweeView.setImageURI(imageUri);
				mUserProfilePresenter.setAvatar(GetPathFromUri4kitkat.getPath(getActivity(), imageUri));
				mUserProfilePresenter.updateProfile();
			}
		}
	}
	private void cropImageUri(Uri uri, Uri outUri, int outputX, int outputY, int requestCode){
		// Each extra is a key that the crop activity reads; return-data is false so the image goes
		// only to EXTRA_OUTPUT, saved as JPEG.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}
	@Override
	public void onProfileGet(int error, final ProfileInfo pProfileInfo) {
		// Only a successful fetch redraws; initviews reads AppConfig.profileInfo rather than the
		// pProfileInfo argument.
		if(error == ErrorCode.SUCESS) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					initviews(fragView);
				}
			});
		}
	}

	@Override
	public void onProfileUpdateError() {
		
	}

	@Override
	public Context getContext() {
		// Hands the presenter the host activity, which is null while the fragment is detached.
		return getActivity();
	}

}
