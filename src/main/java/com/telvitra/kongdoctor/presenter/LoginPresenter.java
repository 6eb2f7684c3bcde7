/*
 * Drives the phone-and-code login screen over the event bus: getVerifyCode and doLogin post
 * requests, and the replies come back as LoginStateEvent and GetPhoneCodeResEvent. A follow-up
 * fragment set with setNextFrag is opened after a successful login, following the device report
 * fragment. Failures reach ILoginView with the server's message.
 */
package com.telvitra.kongdoctor.presenter;

import android.util.Log;

import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.fragments.FragmentId;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class LoginPresenter extends BasePresenter {

    private ILoginView mLoginView;
    /**
     * Destination to open after login and the context object handed to it; both stay set after
     * use.
     */
    private FragmentId mNextFrag;
    private Object mNextContext;

    public interface ILoginView {
        void onLoginFail(String msg);
        void onGetVerifyCode(String phoneCode);
        void onGetVerifyCodeFail(String msg);
    }

    public LoginPresenter(ILoginView loginView)
    {
        mLoginView = loginView;
    }

    public void init()
    {
        EventBus.getDefault().register(this);
    }

    public void release()
    {
        EventBus.getDefault().unregister(this);
    }

    public void getVerifyCode(String phone)
    {
        EventBus.getDefault().post(new Login.GetVerifyCodeReqEvent(phone));
    }

    public void doLogin(String phone, String verifyCode)
    {
        EventBus.getDefault().post(new Login.DoLoginEvent(phone, verifyCode));
    }

    public void doback() {
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EBack));
    }

    public void setNextFrag(FragmentId nextFrag, Object nextContext)
    {
        mNextFrag = nextFrag;
        mNextContext = nextContext;
    }

    @Subscribe
    public void onEvent(Login.LoginStateEvent loginStateEvent) {
        if(loginStateEvent.jsonResult.result == ErrorCode.SUCESS)
        {
            // Success always switches to the device report fragment first, and the stored
            // follow-up, if any, is posted after it with its context attached.
            EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EReportDevice, false));
            if(mNextFrag != null)
            {
                ViewAction.SwitchFragmentEvent next = new ViewAction.SwitchFragmentEvent(mNextFrag, false);
                next.context = mNextContext;
                EventBus.getDefault().post(next);
            }
        } else
        {
            mLoginView.onLoginFail(loginStateEvent.jsonResult.msg);
        }
        // Logged for both outcomes.
        Log.d("applog", "OnEvent收到了消息：" + loginStateEvent.toString());
    }

    @Subscribe
    public void onEvent(Login.GetPhoneCodeResEvent getPhoneCodeResEvent) {
        // Only failures reach the view; a successful code request produces just the log line.
        if(getPhoneCodeResEvent.jsonResult.result != ErrorCode.SUCESS)
        {
            mLoginView.onGetVerifyCodeFail(getPhoneCodeResEvent.jsonResult.msg);
        }
        Log.d("applog", "OnEvent收到了消息：" + getPhoneCodeResEvent.toString());
    }
}
