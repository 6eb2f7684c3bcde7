/*
 * Shows a profile (avatar, first name, last name, gender) and lets the user change each field,
 * pushing every change through UserProfilePresenter. onCreate builds the presenter, and the view
 * is inflated once and cached in fragView. The view is first filled from AppConfig.profileInfo,
 * then refreshed by getProfile on resume, whose result comes back through onProfileGet. Each edit
 * sets the field on the presenter, updates the matching TextView at once and then calls
 * updateProfile, and a failed update comes back as onProfileUpdateError, which posts an error
 * toast on EventBus. The avatar takes two activity results: pick an image, then crop it into a
 * fixed file that becomes the new avatar.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.bean.ProfileInfo;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.presenter.UserProfilePresenter;
import com.telvitra.kongdoctor.utils.GetPathFromUri4kitkat;
import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

public class UserProfileFragment extends BaseFragment implements UserProfilePresenter.IProfileeView{
	
	private UserProfilePresenter mUserProfilePresenter;
	
    /**
     * Request codes for onActivityResult: a PICK_IMAGE result starts the crop, and a CROP_IMAGE
     * result applies the cropped file.
     */
    private static final int PICK_IMAGE = 1, CROP_IMAGE = 2;		// 定义两个标志
    private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";//temp file
    /**
     * The crop writes its output here through EXTRA_OUTPUT, and the CROP_IMAGE branch reads the
     * same Uri back, so both steps must share this one value.
     */
    private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION); //The Uri to store the big bitmap

    /**
     * Kept across onCreateView calls so the layout, its listeners and the filled-in values are
     * built only once per fragment instance.
     */
    private View fragView;
    
    /**
     * When true, the next onResume fetches the profile. onAttach sets it, and initProfileViews
     * sets it again when the avatar is empty.
     */
    private boolean updateOnresume = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
        // Returning the cached view skips re-binding the listeners and re-filling from
        // AppConfig.profileInfo.
        if (fragView != null){
        	return fragView;
        }
        fragView = inflater.inflate(R.layout.myprofile_layout, container, false);
		
        setTitle(fragView, R.string.myprofile);
        
        fragView.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Back navigation is left to whatever handles SwitchFragmentEvent on EventBus.
				EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EBack));				
			}

        });
        
        fragView.findViewById(R.id.layout_usericon).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);		// 相册
                i.setType("image/*");
                // The chosen image comes back in onActivityResult under PICK_IMAGE.
                startActivityForResult(i, PICK_IMAGE);
			}
        	
        });
        
        fragView.findViewById(R.id.layout_firstname).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				final EditText editText = new EditText(getActivity());
				
				// Reads the presenter's mProfileInfo directly, so the presenter from onCreate must
				// exist before any click, and the dialog opens with the current value.
				editText.setText(mUserProfilePresenter.mProfileInfo.first_name);
				AlertDialog.Builder inputDialog = new AlertDialog.Builder(getActivity());
		        inputDialog.setTitle("请输入姓").setIcon(android.R.drawable.ic_dialog_info).setView(editText)
	            .setPositiveButton("确定",
	            new DialogInterface.OnClickListener(){
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
   	                	String newName = editText.getText().toString();
	                	// The field is set before updateProfile so the update carries the new
	                	// value. The TextView is changed right away, without waiting for the
	                	// server reply.
	                	mUserProfilePresenter.setFirstName(newName);
	                	
   						TextView textView = (TextView)fragView.findViewById(R.id.tv_firstname);
   						textView.setText(newName);
   						mUserProfilePresenter.updateProfile();
	                }
	            })
		        .setNegativeButton("取消",null) 
	            .show();
			}
        	
        });
        
        fragView.findViewById(R.id.layout_lastname).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				     		
				
				final EditText editText = new EditText(getActivity());
				
				editText.setText(mUserProfilePresenter.mProfileInfo.last_name);
				AlertDialog.Builder inputDialog = new AlertDialog.Builder(getActivity());
		        inputDialog.setTitle("请输入名").setIcon(android.R.drawable.ic_dialog_info).setView(editText)
	            .setPositiveButton("确定",
	            new DialogInterface.OnClickListener(){
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
   	                	String newName = editText.getText().toString();
	                	mUserProfilePresenter.setLastName(newName);
	                	
   						TextView textView = (TextView)fragView.findViewById(R.id.tv_lastname);
   						textView.setText(newName);
   						
   						mUserProfilePresenter.updateProfile();
	                }
	            })
		        .setNegativeButton("取消",null) 
	            .show();
			
			}
        	
        });
        
        fragView.findViewById(R.id.layout_gender).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {     		
	            new AlertDialog.Builder(getActivity()).setTitle("请选择性别").setIcon(
	                    android.R.drawable.ic_dialog_info).setSingleChoiceItems(
	                    new String[] { "男", "女" }, mUserProfilePresenter.mProfileInfo.gender,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	// Only indexes 0 and 1 change the gender, but the dialog is
	                        	// dismissed and updateProfile is called either way.
	                        	if (which == 0){
	                        		mUserProfilePresenter.setGender(0);
	           						((TextView)(fragView.findViewById(R.id.tv_gender))).setText("男");
	                        	}
	                            if (which == 1) {
	                            	mUserProfilePresenter.setGender(1);
	           						((TextView)(fragView.findViewById(R.id.tv_gender))).setText("女");
	                            }
	                            dialog.dismiss();
	                            mUserProfilePresenter.updateProfile();
	                        }
	                    }).setNegativeButton("取消", null).show();
	    			
			}
        	
        });
        
		
		  // A cached profile shows at once; the fetch started in onResume replaces it when
		  // onProfileGet succeeds.
		  if (AppConfig.profileInfo != null){
          	initProfileViews(AppConfig.profileInfo);
		  }
        return fragView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate, which runs before onCreateView and onResume, so the listeners and the
		// resume fetch can rely on it.
		mUserProfilePresenter = new UserProfilePresenter(this);
		mUserProfilePresenter.init();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before fetching, so later resumes skip the request unless onAttach
		// or an empty avatar sets it back.
		if(mUserProfilePresenter != null && updateOnresume){
			updateOnresume = false;
	        mUserProfilePresenter.getProfile();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with init in onCreate.
		mUserProfilePresenter.release();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		updateOnresume = true;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored in both steps, so a cancelled pick never reaches
        // the crop.
        if (resultCode == Activity.RESULT_OK) {
            // A crop that writes its output to a file may return no intent at all.
            Uri uri = data != null ? data.getData() : null;
            if (requestCode == PICK_IMAGE) {
            	String path = GetPathFromUri4kitkat.getPath(getActivity(), uri);
            	// A picture with no local file (a provider's content uri) goes to crop as it is.
            	Uri myuri = path == null ? uri : Uri.parse( "file://" + path);
                if (myuri != null) {
                    // Asks for a 480 by 480 square crop written to imageUri, returning under
                    // CROP_IMAGE.
                    cropImageUri(myuri, imageUri, 480, 480, CROP_IMAGE);							
                }
            } else if (requestCode == CROP_IMAGE) {
                SimpleDraweeView draweeView = (SimpleDraweeView)fragView.findViewById(R.id.sd_usericon);                
                // The image is loaded from imageUri and not from the result intent, because the
                // crop was started with return-data false.
                draweeView.setImageURI(imageUri);
                // The presenter gets the cropped file's local path, resolved from imageUri.
                mUserProfilePresenter.setAvatar(GetPathFromUri4kitkat.getPath(getActivity(), imageUri));
                mUserProfilePresenter.updateProfile();
            }
        }
    }
    
    //The Android Crop function
    private void cropImageUri(Uri uri, Uri outUri, int outputX, int outputY,
                              int requestCode) {
        // An implicit intent, so any app that handles this action performs the crop; its result
        // returns with requestCode.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // An aspect ratio of 1 to 1 keeps the crop square, matching the equal outputX and outputY
        // passed in.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // With return-data false no bitmap travels in the result intent, so outUri is the only
        // place the cropped image ends up.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }

	private void initProfileViews(ProfileInfo info){
		// A null or empty avatar leaves the current image in place and marks the next resume to
		// fetch the profile again.
		if(info.avatar != null && info.avatar.length() > 0){
            Uri uri = Uri.parse(info.avatar);
            SimpleDraweeView draweeView = (SimpleDraweeView)fragView.findViewById(R.id.sd_usericon);
            draweeView.setImageURI(uri);
		}else{
			//if ProfileInfo's avatar is null, get the profile next resume.
			updateOnresume = true;
		}
		((TextView)(fragView.findViewById(R.id.tv_firstname))).setText(info.first_name);
		((TextView)(fragView.findViewById(R.id.tv_lastname))).setText(info.last_name);
		// Any value other than 0 shows the second label.
		if (info.gender == 0)
			((TextView)(fragView.findViewById(R.id.tv_gender))).setText("男");
		else
			((TextView)(fragView.findViewById(R.id.tv_gender))).setText("女");
	}
	
	@Override
	public void onProfileGet(int resultCode, ProfileInfo info) {
		// On any other result code the views keep what they already show.
		if (resultCode == ErrorCode.SUCESS){
           initProfileViews(info);
		}
	}
	
	@Override
	public void onProfileUpdateError() {
		EventBus.getDefault().post(new ViewAction.ShowErrorToast("保存失败，请检查网络是否有问题！"));
	}

	@Override
	public Context getContext() {
		// Returns the hosting activity, which is null while the fragment is not attached.
		return getActivity();
	}

}
