/*
 * Backs the home screen for both customer and worker roles: each action posts a request or a
 * fragment switch on the event bus, and replies arrive in the onEvent handlers, which call back
 * into IHomeView. The presenter must be registered through init before requests are sent, or their
 * replies are not received. It also tracks whether a worker is taking orders, updating that flag
 * locally before the server answers.
 */
package com.telvitra.kongdoctor.presenter;

import android.content.Context;
import android.os.Bundle;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.bean.ActivityItem;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.events.Home;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.fragments.FragmentId;
import com.telvitra.kongdoctor.fragments.WebFragment;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;

public class HomePresenter extends BasePresenter {

    /**
     * Guards init so a second call does not register the same subscriber again, which EventBus
     * rejects with an exception; release clears it so init can register again.
     */
    private boolean mIsInited;
    /**
     * Local receiving flag; beginReceive and stopReceive set it before the server confirms, and
     * setReceviceState lets the view correct it after onWorkerStateChangeFinished.
     */
    private boolean mIsRecevicing;
    private IHomeView mHomeView;
    public HomePresenter(IHomeView view)
    {
        mHomeView = view;
    }
    public interface IHomeView{
        void onShowActivityList(ArrayList<ActivityItem> list);
        void onNoneActivityList();
        void onWorkerStateChangeFinished(int workerState, int result);
        void onShowCustomerSummerayList(ArrayList<OrderItem> list);
        void onShowWorkerSummerayList(Home.WorkerSummaryOrders orders);
    }

    @Override
    public void init()
    {
        if(!mIsInited)
        {
            mIsInited = true;
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void release()
    {
        mIsInited = false;
        EventBus.getDefault().unregister(this);
    }

    public void getActivityList()
    {
        EventBus.getDefault().post(new Home.GetActivityListReqEvent());
    }

    public void gotoSubmitOrder(int serType)
    {
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.ESubmitOrderFragment, serType));
    }

    public void gotoMyOrderList()
    {
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EOrderListFragment));
    }

    public void gotoUncomfirmOrderList()
    {
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EDispatchedOrderFragment));
    }
    public boolean isReceiving()
    {
        return mIsRecevicing;
    }

    public void setReceviceState(boolean isReceiving)
    {
        mIsRecevicing = isReceiving;
    }

    public void beginReceive()
    {
        mIsRecevicing = true;
        EventBus.getDefault().post(new Home.WorkerStateChangeReqEvent(AppConfig.WORKER_STATE_YES));
    }

    public void stopReceive()
    {
        mIsRecevicing = false;
        EventBus.getDefault().post(new Home.WorkerStateChangeReqEvent(AppConfig.WORKER_STATE_NO));
    }

    public void getSummary()
    {
        // The role decides the request: customer mode asks for the customer summary, any other
        // mode for the worker summary, and each is answered by a different event below.
        if(AppConfig.isCustomMode())
        {
            EventBus.getDefault().post(new Home.CustomerSummaryReqEvent());
        } else
        {
            EventBus.getDefault().post(new Home.WorkerSummaryReqEvent());
        }
    }

    public void gotoMyMoney() {
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EWorkerSalaryFragment));
    }

    public void gotoOrderDetail(OrderItem order) {
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EOrderDetailFragment, order.number));
    }

    public void gotoActivityPage(Context context, ActivityItem item) {
        // An item without a link opens nothing; a null or empty link returns before any event is
        // posted.
        if(null == item.link || item.link.length() == 0)
        {
            return;
        }
        // The web page target and its title travel to the web fragment in a Bundle under that
        // fragment's own keys.
        Bundle bundle = new Bundle();
        bundle.putString(WebFragment.KEY_URL, item.link);
        bundle.putString(WebFragment.KEY_TITLE, item.title);
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EWebFragment, bundle));
    }

    @Subscribe
    public void onEvent(Home.GetActivityListResEvent event)
    {
        if(event.jsonResult.result == ErrorCode.SUCESS)
        {
            mHomeView.onShowActivityList(event.activityList);
        } else
        {
            // Any non-success result, not only an empty list, is reported as no activities.
            mHomeView.onNoneActivityList();
        }
    }
    @Subscribe
    public void onEvent(Home.WorkerStateChangeResEvent event)
    {
        if(event.jsonResult.result == ErrorCode.SUCESS)
        {
            // The state echoed in the reply is passed on with the result reduced to SUCESS or
            // FAIL, whatever specific code the server sent.
            mHomeView.onWorkerStateChangeFinished(event.workerState, ErrorCode.SUCESS);
        } else
        {
            mHomeView.onWorkerStateChangeFinished(event.workerState, ErrorCode.FAIL);
        }
    }
    @Subscribe
    public void onEvent(Home.CustomerSummaryResEvent event)
    {
        // Summary failures are dropped: the view is not called and keeps whatever it showed
        // before.
        if(event.jsonResult.result == ErrorCode.SUCESS)
        {
            mHomeView.onShowCustomerSummerayList(event.orders);
        }
    }
    @Subscribe
    public void onEvent(Home.WorkerSummaryResEvent event)
    {
        if(event.jsonResult.result == ErrorCode.SUCESS)
        {
            mHomeView.onShowWorkerSummerayList(event.workerSummaryOrders);
        }
    }
}
