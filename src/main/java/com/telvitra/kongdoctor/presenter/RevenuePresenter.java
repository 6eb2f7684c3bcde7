/*
 * Fetches a worker's revenue summary and order list over the event bus for an IRevenueView and
 * opens an order's detail page. getRevenueInfo posts the request, and only a successful
 * RevenueListResEvent reaches the view, so a failure leaves the view as it was.
 */
package com.telvitra.kongdoctor.presenter;

import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.events.Revenue;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.fragments.FragmentId;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class RevenuePresenter extends BasePresenter{

    private IRevenueView mRevenueView;
    /**
     * Lets init be called repeatedly without registering twice with EventBus; release resets it so
     * a later init registers again.
     */
    private boolean mIsInited;

    public interface IRevenueView {
        void showRevenueInfo(Revenue.RevenueInfo revenueInfo);
    }

    public RevenuePresenter(IRevenueView revenueView)
    {
        mRevenueView = revenueView;
    }

    public void init()
    {
        if(!mIsInited)
        {
            mIsInited = true;
            EventBus.getDefault().register(this);
        }
    }

    public void release()
    {
        mIsInited = false;
        EventBus.getDefault().unregister(this);
    }

    public void getRevenueInfo()
    {
        EventBus.getDefault().post(new Revenue.RevenueListReqEvent());
    }

    public void gotoDetail(OrderItem order)
    {
        // The detail page is keyed by the order number.
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EOrderDetailFragment, order.number));
    }

    @Subscribe
    public void onEvent(Revenue.RevenueListResEvent revenueListResEvent) {
        if(revenueListResEvent.jsonResult.result == ErrorCode.SUCESS)
        {
            mRevenueView.showRevenueInfo(revenueListResEvent.revenueInfo);
        }
    }
}
