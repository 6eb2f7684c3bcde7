/*
 * Phone-number sign-in screen: the user asks for an SMS verification code, types it in and submits
 * it with the number. Input checks and the on-screen feedback happen here, while the network work
 * goes to LoginPresenter, which answers through the ILoginView callbacks. The code button starts a
 * Timer countdown from 60 that posts each label change through mHandler and turns the button back
 * on at zero. The presenter is created in onCreateView, initialized in onResume and released in
 * onPause. disableBack must be called before the view is built, but setNextFrag works at any time.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.ServerConstants;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.presenter.LoginPresenter;
import com.telvitra.kongdoctor.utils.DialogUtil;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class LoginFragment extends BaseFragment implements LoginPresenter.ILoginView {
	private Button mBtLogin;
	private LoginPresenter mLoginPresenter;
	private EditText mPhoneNum;
	private EditText mVerifyCode;
	/**
	 * Bound to the looper of the thread that constructs the fragment; timer ticks and presenter
	 * callbacks post here so their view changes run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Kept here so setNextFrag can be called before onCreateView has created the presenter; handed
	 * over when the presenter is built.
	 */
	private FragmentId mNextFrag;
	private Object mNextContext;
	private View fragView;
	private Timer timer;
	private MyTimerTask timeTask;
	/**
	 * Seconds left in the countdown, changed on the Timer thread and read by the posted runnables;
	 * put back to 60 when it reaches zero.
	 */
	private int second = 60;
	/**
	 * Read only in onCreateView, so the back button is hidden only if disableBack ran before the
	 * view was inflated.
	 */
	private boolean disableBack = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.ct_login, container, false);
		setTitle(view, R.string.verfy_phone);
		fragView= view;
		mBtLogin = (Button) view.findViewById(R.id.bt_login);
		mBtLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		TextView link = (TextView)view.findViewById(R.id.tv_link);
		link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		link.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View pView) {
				//open agreement browser
				Bundle bundle = new Bundle();
				// The role type becomes part of the path, so each role gets its own terms page.
				bundle.putString(WebFragment.KEY_URL, ServerConstants.SERVER_URL+"/n/page/privacy/" + AppConfig.getRoleType()+"/");
				bundle.putString(WebFragment.KEY_TITLE, "使用条款");
				EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EWebFragment, bundle));
				
			}
		});
		view.findViewById(R.id.bt_getVerifyCode).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phonenum = mPhoneNum.getText().toString();
				if(null == phonenum || phonenum.trim().length() == 0) {
					DialogUtil.showDialog(getActivity(), "提示", "请输入手机号！");
					return;
				}
				// For example "13812345678" passes (starts with 1, 11 characters), while
				// "23812345678" or a 10-digit number fails. startsWith looks at the untrimmed text
				// but the length check trims, so a leading space fails.
				if(!phonenum.startsWith("1") || phonenum.trim().length() != 11) {
					DialogUtil.showDialog(getActivity(), "提示", "手机号码不正确！");
					return;
				}
				getVerifyCode();
				((Button) view.findViewById(R.id.bt_getVerifyCode)).setEnabled(false);
				
				// Cancels only the previous task, so an earlier countdown stops updating the label
				// before the new one starts.
				if (timeTask != null) {
					timeTask.cancel();
				}
				timeTask = new MyTimerTask();
				timer = new Timer(true);
				// Daemon timer: the first tick comes after one second and then one tick each
				// second, so the button stays disabled for about 60 seconds.
				timer.schedule(timeTask, 1000, 1000);
			}
		});
		mPhoneNum = ((EditText)view.findViewById(R.id.et_phonenum));
		mVerifyCode = ((EditText)view.findViewById(R.id.et_password));
		
		mLoginPresenter = new LoginPresenter(this);
		// mNextFrag is still null here unless setNextFrag ran earlier; later calls go straight to
		// the presenter.
		mLoginPresenter.setNextFrag(mNextFrag, mNextContext);
		view.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mLoginPresenter.doback();
			}
		});
		
		if(disableBack) {
			view.findViewById(R.id.bt_back).setVisibility(View.GONE);
		}
		
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_agree);
		checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The login button is enabled only while the agreement box is checked.
				if(checkBox.isChecked()) {
					mBtLogin.setEnabled(true);
				} else {
					mBtLogin.setEnabled(false);
				}
			}
		});
		
		return view;
	}
	
	public void disableBack() {
		disableBack = true;
	}

	private void doLogin() {
		String phonenum = mPhoneNum.getText().toString();
		String password = mVerifyCode.getText().toString();
		// Checks run in order (number missing, number malformed, code missing), and the first one
		// that fails shows a dialog and stops.
		if(null == phonenum || phonenum.trim().length() == 0) {
			DialogUtil.showDialog(getActivity(), "提示", "请输入手机号！");
			return;
		}
		if(!phonenum.startsWith("1") || phonenum.trim().length() != 11) {
			DialogUtil.showDialog(getActivity(), "提示", "手机号码不正确！");
			return;
		}
		
		if(null == password || password.trim().length() == 0) {
			DialogUtil.showDialog(getActivity(), "提示", "请输入短信验证码！");
			return;
		}
		// Hides the soft keyboard before the presenter takes over.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		mLoginPresenter.doLogin(phonenum, password);
	}
	
	private void getVerifyCode() {
		String phonenum = mPhoneNum.getText().toString();
		if(null == phonenum || phonenum.trim().length() == 0) {
			DialogUtil.showDialog(getActivity(), "提示", "请输入手机号！");
			return;
		}
		if(!phonenum.startsWith("1") || phonenum.trim().length() != 11) {
			DialogUtil.showDialog(getActivity(), "提示", "手机号码不正确！");
			return;
		}
		
		mLoginPresenter.getVerifyCode(phonenum);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// init and release are paired with resume and pause, so the presenter is active only while
		// the screen is in the foreground.
		mLoginPresenter.init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mLoginPresenter.release();
	}

	@Override
	public void onLoginFail(final String msg) {
		// The failure may be reported off the UI thread, so the dialog is built inside a runnable
		// posted to mHandler.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showDialog("登录失败", msg);
			}
		});
		
	}

	@Override
	public void onGetVerifyCodeFail(final String msg) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showDialog("获取验证码失败", msg);
			}
		});
		
	}

	@Override
	public void onGetVerifyCode(String verifyCode) {
		// Guards against a code arriving before onCreateView has found the field; it is set
		// directly, not posted.
		if(mVerifyCode != null) {
			mVerifyCode.setText(verifyCode);
		}
	}
	
	/**
	 * The dialog has one confirm button, and all it does is dismiss it.
	 */
	protected void showDialog(String title, String msg) {
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());  
		builder.setMessage(msg);  
		builder.setTitle(title);  
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();  
			}  
		});  

		builder.create().show();  
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a running countdown so no more label updates are posted after the fragment is
		// gone, and drops the ones already posted.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		mHandler.removeCallbacksAndMessages(null);
	}

	public void setNextFrag(FragmentId nextFrag, Object nextContext) {
		mNextFrag = nextFrag;
		mNextContext = nextContext;
		// Passes the target straight on once the presenter exists; before that, onCreateView
		// forwards the stored values.
		if(mLoginPresenter != null) {
			mLoginPresenter.setNextFrag(nextFrag, nextContext);
		}
	}
	
	/**
	 * run executes on the Timer's background thread; only the view updates are posted to mHandler.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// Example: the first tick takes 60 to 59 and shows "(59)"; the 60th tick reaches 0,
			// stops the timer, resets to 60 and restores the plain label.
			second--;
			if (second == 0) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				second = 60;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						((Button) fragView.findViewById(R.id.bt_getVerifyCode)).setEnabled(true);
						((Button) fragView.findViewById(R.id.bt_getVerifyCode)).setText(getString(R.string.get_verfy_num));
					}
				});
			} else {
				// second is read when the runnable runs, not when it is posted.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						((Button) fragView.findViewById(R.id.bt_getVerifyCode)).setText(getString(R.string.get_verfy_num)+"("+second+")");
					}
				});
			}
		}
	}
}
