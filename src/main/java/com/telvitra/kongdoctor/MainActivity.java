/*
 * Hosts the home, discovery and my tabs, a login screen and web pages in one container, and
 * switches among them when a SwitchFragmentEvent is posted on the EventBus. onCreate sets up login
 * state, the device id, the tab buttons, a device report and the push handlers, then loads the
 * cached config and requests a fresh one, which onEvent(ConfigCheckResEvent) stores in memory and
 * saves as JSON. Push messages reach the main thread through mMyHandler and show a dialog that can
 * open the order's detail. App.currentTab is shared by the tab buttons, the push handlers and
 * onBackPressed, which uses it to pick whose child back stack to pop.
 */
package com.telvitra.kongdoctor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;

import com.telvitra.kongdoctor.events.ConfigCheck.ConfigCheckReqEvent;
import com.telvitra.kongdoctor.events.ConfigCheck.ConfigCheckResEvent;
import com.telvitra.kongdoctor.events.EOrder.ENewOrderEvent;
import com.telvitra.kongdoctor.events.Home.WorkerStateChangeReqEvent;
import com.telvitra.kongdoctor.events.Login.LoginOutResEvent;
import com.telvitra.kongdoctor.events.ReportDevice.ReportDeviceReqEvent;
import com.telvitra.kongdoctor.events.ReportDevice.ReportDeviceResEvent;
import com.telvitra.kongdoctor.events.ViewAction.ShowErrorToast;
import com.telvitra.kongdoctor.events.ViewAction.SwitchFragmentEvent;
import com.telvitra.kongdoctor.events.ViewAction.ToggleSlidingMenu;
import com.telvitra.kongdoctor.fragments.FragmentId;
import com.telvitra.kongdoctor.fragments.LoginFragment;
import com.telvitra.kongdoctor.fragments.TabDiscoveryFragment;
import com.telvitra.kongdoctor.fragments.TabHomeFragment;
import com.telvitra.kongdoctor.fragments.TabMyFragment;
import com.telvitra.kongdoctor.fragments.WebFragment;
import com.telvitra.kongdoctor.network.KongDoctorApi;
import com.telvitra.kongdoctor.presenter.LoginManager;
import com.telvitra.kongdoctor.utils.DeviceUtil;
import com.telvitra.kongdoctor.utils.DialogUtil;
import com.telvitra.kongdoctor.utils.LocationUtil;
import com.google.gson.Gson;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.entity.UMessage;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class MainActivity extends BaseActivity {
	/**
	 * The push dialog now on screen; each new push message dismisses it before showing its own, so
	 * at most one stays open.
	 */
	private Dialog mLastDialog;
	/**
	 * Each flag turns true when its singleton tab fragment is first added to id_content; after
	 * that the fragment is only detached and attached, since adding the same instance again is
	 * rejected by the fragment manager.
	 */
	private boolean tabMyPageHasAdded;
	private boolean tabHomeHasAdded;
	private boolean tabDiscoveryHasAdded;
	/**
	 * Set only when the login screen is the first fragment, so that the first switch to home can
	 * detach it.
	 */
	private LoginFragment mLoginFragment;
	private static final int SHOW_PUSH_MESSAGE = 1;
	/**
	 * True only between onCreate and the next applicationDidEnterForeground, which then skips its
	 * report.
	 */
	private boolean oncreate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Registered before the requests below are posted so their replies reach the onEvent
		// handlers; undone in onDestroy.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_main);

		LoginManager.getInstance().initLoginManger(this);
		DeviceUtil.getCachedUniqDeviceId(this);
		KongDoctorApi.getInstance();
		// Tab numbers used throughout: 0 home, 1 discovery, 2 my.
		App.currentTab = 0;
		
        setDefaultFragment();
		initTabClickEvent();
		// reportDevice and initPush each reset oncreate to false, which is why the flag can only
		// be set to true after both have run.
		reportDevice();
		initPush();		
		// onStart's foreground call that follows belongs to this start: it reports nothing again.
		oncreate = true;
		
		// Loads the locally saved config and profile strings; the fresh config requested next
		// overwrites the cached one when its reply succeeds.
		AppConfig.initConfigCheckResultStr(this);
		AppConfig.initProfileInfoStr(this);
		EventBus.getDefault().post(new ConfigCheckReqEvent());
	}

	/**
	 * Runs on the main thread through mMyHandler. A message without a "number" extra is ignored;
	 * otherwise the dialog's positive button opens that order's detail and the negative button
	 * just closes it.
	 */
	private void showPushMessage(UMessage msg){
		
		if(msg==null){
			return;
		}
		// msg.extra must be non-null here; only messages carrying an order number get a dialog.
		if(msg.extra.get("number")==null){
			return;
		}
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    	dialogBuilder.setMessage(msg.text);
    	dialogBuilder.setTitle(msg.title);
    	final String orderNumber = msg.extra.get("number");
    	 dialogBuilder.setPositiveButton("查看", new android.content.DialogInterface.OnClickListener() {

             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 // From another tab, home is shown first and the detail follows through
                 // nextFragId, posted 300 ms later by onEvent; on home the detail is opened
                 // directly.
                 if(App.currentTab!=0){
                 	App.currentTab = 0;
                 	SwitchFragmentEvent switchFragmentEvent =new SwitchFragmentEvent(FragmentId.ETabHomeFragment,orderNumber);
                 	switchFragmentEvent.nextFragId = FragmentId.EOrderDetailFragment;
                 	EventBus.getDefault().post(switchFragmentEvent);
                 }else{
                	 EventBus.getDefault().post(new SwitchFragmentEvent(FragmentId.EOrderDetailFragment,orderNumber));
                 }
             }
         });
    	 dialogBuilder.setNegativeButton("忽略", new android.content.DialogInterface.OnClickListener() {

             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
             }
         });
    	 // Posted as soon as the dialog is built, whichever button the user later picks.
    	 EventBus.getDefault().post(new ENewOrderEvent());
    	 if(mLastDialog!=null){
    		 mLastDialog.dismiss();
    	 }
    	 mLastDialog = dialogBuilder.create();
		mLastDialog.show();
	}
	
	/**
	 * Installs the message and notification-click handlers on App.mPushAgent; called from
	 * onCreate, from EReportDevice events and on returns to the foreground.
	 */
	private void initPush() {
		// Clears the start-up flag; onCreate sets it back to true only after this call.
		this.oncreate = false;
		UmengMessageHandler messageHandler = new UmengMessageHandler() {
		    @Override
		    public void dealWithCustomMessage(final Context context, final UMessage msg) {
		        new Handler().post(new Runnable() {
				    @Override
				    public void run() {
				    }
		        });
		    }
		    @Override
		    public Notification getNotification(Context context, UMessage msg) {
		    	// Outside custom mode every incoming notification also queues SHOW_PUSH_MESSAGE to
		    	// mMyHandler, so the dialog is shown on the main thread while the notification
		    	// itself is built below.
		    	if(!AppConfig.isCustomMode()){
		        mMyHandler.sendMessage(Message.obtain(mMyHandler, SHOW_PUSH_MESSAGE, msg));
		    	}
		        // builder_id 1 gets a plain auto-cancelling notification with title, text and
		        // ticker; any other id uses the library's default.
		        switch (msg.builder_id) {
		            case 1:
		                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		                builder.setContentTitle(msg.title)
		                       .setContentText(msg.text)
		                       .setTicker(msg.ticker)
		                       .setAutoCancel(true);
		                
		                return builder.build();
		            default:
		                return super.getNotification(context, msg);
		        }
		    }
		};
		App.mPushAgent.setMessageHandler(messageHandler);
		
		
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
		    @Override
		    public void dealWithCustomAction(Context context, UMessage msg) {
		    	// A tap without an order number does nothing. Unlike the dialog path, this routes
		    	// through the my tab (2) before opening the detail.
		    	final String orderNumber = msg.extra.get("number");
		    	if(orderNumber!=null){
			    if(App.currentTab!=2){
			    	App.currentTab = 2;
			    	
			    	SwitchFragmentEvent switchFragmentEvent =new SwitchFragmentEvent(FragmentId.ETabMyFragment,orderNumber);
                	switchFragmentEvent.nextFragId = FragmentId.EOrderDetailFragment;
			    	
    				EventBus.getDefault().post(switchFragmentEvent);
			    }else{
			    	EventBus.getDefault().post(new SwitchFragmentEvent(FragmentId.EOrderDetailFragment,orderNumber));
			    }
		    	}
		    }
		};
		App.mPushAgent.setNotificationClickHandler(notificationClickHandler);  	                                                  
	}
	
    
	private void initTabClickEvent(){
		
		// The tab bar shows only when logged in or in custom mode, leaving the login screen alone
		// otherwise.
		if(LoginManager.getInstance().isLogin()||AppConfig.isCustomMode()){
			findViewById(R.id.bt_tab).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.bt_tab).setVisibility(View.GONE);
		}
		
		View home = findViewById(R.id.home);
		home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Tab buttons post a switch event rather than swapping fragments themselves, so
				// every tab change goes through onEvent(SwitchFragmentEvent).
				EventBus.getDefault().post(new SwitchFragmentEvent(FragmentId.ETabHomeFragment,false));
				App.currentTab = 0;
			}
		});
		View discovery = findViewById(R.id.discovery);
		discovery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				App.currentTab = 1;
				EventBus.getDefault().post(new SwitchFragmentEvent(FragmentId.ETabDiscoveryFragment,false));
			}
		});
		View mypage = findViewById(R.id.mypage);
		mypage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				App.currentTab = 2;
				EventBus.getDefault().post(new SwitchFragmentEvent(FragmentId.ETabMyFragment,false));
			}
		});
	}

	
	private Gson mGson = new Gson();
    /**
     * Built during construction on the main thread, so messages sent from the push handler run
     * showPushMessage there.
     */
    private Handler mMyHandler = new Handler(){ 
        public void handleMessage(android.os.Message msg) { 
            switch (msg.what) {
			case SHOW_PUSH_MESSAGE:
				showPushMessage((UMessage) msg.obj);
				break;
			default:
				break;
			}
        }; 
    };
	
	/**
	 * Stores the app version in AppConfig.APP_VERSION and posts a ReportDeviceReqEvent with the
	 * push registration id and, when a location is known, its coordinates; the reply arrives as
	 * ReportDeviceResEvent.
	 */
	private void reportDevice(){       
		this.oncreate = false;
        AppConfig.APP_VERSION = DeviceUtil.getVersion(this);
        ReportDeviceReqEvent event =  new ReportDeviceReqEvent();
        event.push_token = UmengRegistrar.getRegistrationId(this);
        event.push_open = true;
        // Without a known location the coordinates are left unset.
        if(LocationUtil.getInstance(this).getLocation()!=null){
            event.loc_latitude =LocationUtil.getInstance(this).getLocation().getLatitude();
            event.loc_longitude =LocationUtil.getInstance(this).getLocation().getLongitude();        	
        }
        EventBus.getDefault().post(event);

	}


	
    @Override
    protected void onResume() {
    	super.onResume();
    }
    @Override
    protected void onPause() {
    	super.onPause();
    }

    private Handler mHandler = new Handler();
    @Subscribe
    public void onEvent(SwitchFragmentEvent switchFragmentEvent){
    	Fragment frag = null;
    	switch (switchFragmentEvent.fragId) {
		case ETabHomeFragment:
			frag = TabHomeFragment.getInstance();
			break;
		case ETabDiscoveryFragment:
			frag = TabDiscoveryFragment.getInstance();
			break;
		case ETabMyFragment:
			frag = TabMyFragment.getInstance();
			break;
		case EReportDevice:
			reportDevice();
			initPush();
			return;
		case EBack:
			onBackPressed();
			return;
		case EWebFragment:
			// Web pages open only while logged out and outside custom mode; otherwise the event is
			// dropped.
			if(AppConfig.isCustomMode()||LoginManager.getInstance().isLogin()){
				return;
			}
			frag = new WebFragment();
			if(switchFragmentEvent.context!=null){
				// For web events the context must be a Bundle, or this cast throws.
				frag.setArguments((Bundle)switchFragmentEvent.context);
			}
			break;
		default:
			break;
		}
		if(frag!=null){
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// Showing home detaches the login screen (outside custom mode, once it exists) and any
			// other tab ever added, then attaches home or adds it the first time.
			if(frag instanceof TabHomeFragment){
		        if(!AppConfig.isCustomMode()&&mLoginFragment!=null){
		        	transaction.detach(mLoginFragment);
		        	// Posted to mMyHandler, so the tab bar turns visible on a later pass of the
		        	// main loop rather than inside this handler.
		        	mMyHandler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.bt_tab).setVisibility(View.VISIBLE);				
						}
					});
		        }
				
				if(tabMyPageHasAdded){
					transaction.detach(TabMyFragment.getInstance());
				}
				if(tabDiscoveryHasAdded){
					transaction.detach(TabDiscoveryFragment.getInstance());
				}
				if (tabHomeHasAdded){
					transaction.attach(frag);
				}else{
					transaction.add(R.id.id_content, frag);
					tabHomeHasAdded = true;
				}
				// Keeps the radio button in step when the switch came from an event rather than a
				// tap; the isChecked test skips setting a button that is already checked.
				mMyHandler.post(new Runnable() {
					@Override
					public void run() {
						RadioButton checkButton = (RadioButton) findViewById(R.id.home);
						if(!checkButton.isChecked()){
							checkButton.setChecked(true);
						}
					}
				});
			}else if(frag instanceof TabMyFragment){

				// The my tab follows the same pattern: detach home and discovery, then attach this
				// tab or add it the first time.
				transaction.detach(TabHomeFragment.getInstance());
				if(tabDiscoveryHasAdded){
					transaction.detach(TabDiscoveryFragment.getInstance());
				}
				if (tabMyPageHasAdded){
					transaction.attach(frag);
				}else{
					transaction.add(R.id.id_content, frag);
					tabMyPageHasAdded = true;
				}
				mMyHandler.post(new Runnable() {
					@Override
					public void run() {
						RadioButton checkButton = (RadioButton) findViewById(R.id.mypage);
						if(!checkButton.isChecked()){
							checkButton.setChecked(true);
						}
					}
				});
			}else if(frag instanceof TabDiscoveryFragment){
				transaction.detach(TabHomeFragment.getInstance());
				if(tabMyPageHasAdded){
					transaction.detach(TabMyFragment.getInstance());
				}
				if (tabDiscoveryHasAdded){
					transaction.attach(frag);
				}else{
					transaction.add(R.id.id_content, frag);
					tabDiscoveryHasAdded = true;
				}
				mMyHandler.post(new Runnable() {
					@Override
					public void run() {
						RadioButton checkButton = (RadioButton) findViewById(R.id.discovery);
						if(!checkButton.isChecked()){
							checkButton.setChecked(true);
						}
					}
				});
			}
else if(frag instanceof WebFragment){
					// Web pages are added on top of what is shown and never detached; with
					// pushstack set they go on the activity back stack, which onBackPressed pops
					// while logged out.
					transaction.add(R.id.id_content, frag);
					if(switchFragmentEvent.pushstack){
						transaction.addToBackStack(frag.getClass().getName());
					}
			}
		
			transaction.commit();			
			
			// commit only schedules the transaction, so the chained target is posted 300 ms later
			// with the same context; e.g. a push for order N first shows home, then posts
			// EOrderDetailFragment carrying N.
			if(switchFragmentEvent.nextFragId!=null){
				final SwitchFragmentEvent event = new SwitchFragmentEvent(switchFragmentEvent.nextFragId,
						switchFragmentEvent.context);
				mMyHandler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								EventBus.getDefault().post(event);
								
							}
						}, 300);
			}
		}
    }

    @Subscribe
    public void onEvent(final  ShowErrorToast showErrorToast){
    	// Posted through mHandler so the dialog is always created on the main thread, whichever
    	// thread posted the event.
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				DialogUtil.showDialog(MainActivity.this,"提示", showErrorToast.errorMsg);
			}

		});
    }
    
    @Subscribe 
    public void onEvent(ToggleSlidingMenu toggleSlidingMenu){
    }
    
    @Subscribe
    public void onEvent(ReportDeviceResEvent event){
        if(event.jsonResult.result==ErrorCode.SUCESS){
        }
    }
    

    @Subscribe
    public void onEvent(LoginOutResEvent event){
    	// Login info is cleared only when the logout reply reports success.
    	if (event.jsonResult.result == ErrorCode.SUCESS) {
    		LoginManager.getInstance().setLoginInfo(null);
    	}
    }

    @Subscribe
    public void onEvent(ConfigCheckResEvent event){
    	// On success the fresh config replaces the in-memory copy, the lookup map is rebuilt and
    	// the result is saved as JSON through saveConfigCheckResultStr.
    	if (event.jsonResult.result == ErrorCode.SUCESS) {
			AppConfig.configCheckResult = event.configCheckResult;
			String jsonstr = mGson.toJson(event.configCheckResult);
			AppConfig.initConfigCheckMap();
			AppConfig.saveConfigCheckResultStr(this, jsonstr);
		}
    }
    
    /**
     * Logged in or in custom mode, home becomes the first fragment; otherwise a LoginFragment with
     * back disabled, set to go on to home, is added and kept in mLoginFragment.
     */
    private void setDefaultFragment()
    {
    	Log.e("mybill","setDefaultFragment");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        
        if(LoginManager.getInstance().isLogin()||AppConfig.isCustomMode()){
        	Log.e("mybill","TabHomeFragment");
        	TabHomeFragment homeFragment = TabHomeFragment.getInstance();
        	if(tabHomeHasAdded){
				transaction.attach(homeFragment);
			}else{
				transaction.add(R.id.id_content, homeFragment);
				tabHomeHasAdded = true;
			}
        }else{
        	Log.e("mybill","LoginFragment");
        	LoginFragment loginFragment = new LoginFragment(); 
        	loginFragment.disableBack();
        	loginFragment.setNextFrag(FragmentId.ETabHomeFragment, null);
        	transaction.add(R.id.id_content, loginFragment);
        	mLoginFragment = loginFragment;
        }
        transaction.commit();
    }
	@Override
	public void onBackPressed() {
        // Logged out outside custom mode, the activity back stack holding web pages is popped, or
        // the activity exits. Otherwise home (0) and my (2) pop their child back stacks first, and
        // discovery (1) always takes the default back action.
        if(!AppConfig.isCustomMode()&&!LoginManager.getInstance().isLogin()){
        	if(this.getFragmentManager().getBackStackEntryCount()==0){
        		super.onBackPressed();
        	}else{
        		this.getFragmentManager().popBackStack();
        	}
        }else if(App.currentTab==0){
			if(TabHomeFragment.getInstance().getChildFragmentManager().getBackStackEntryCount()==0){
        		super.onBackPressed();
        	}else{
        		TabHomeFragment.getInstance().getChildFragmentManager().popBackStack();
        	}
        }else if(App.currentTab==2){
			if(TabMyFragment.getInstance().getChildFragmentManager().getBackStackEntryCount()==0){
				super.onBackPressed();
        	}else{
        		TabMyFragment.getInstance().getChildFragmentManager().popBackStack();
        	}
        }else{
        	super.onBackPressed();
        }
	}
	
    @Override
    protected void onDestroy() {
    	// Outside custom mode, closing the activity posts a change to WORKER_STATE_NO while this
    	// activity is still registered.
    	if(!AppConfig.isCustomMode()){
	        EventBus.getDefault().post(new WorkerStateChangeReqEvent(AppConfig.WORKER_STATE_NO));
    	}
    	super.onDestroy();
    	EventBus.getDefault().unregister(this);
    }
    
	@Override
	protected void applicationDidEnterForeground() {
		try{
			if(!oncreate){
				reportDevice();
				initPush();
			}
			oncreate = false;
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void applicationDidEnterBackground() {

	}
}
