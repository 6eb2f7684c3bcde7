/*
 * Fetches the worker's dispatched orders through the event bus and opens an order's detail page.
 * requestOrderList posts a worker summary request, and the reply arrives as WorkerSummaryResEvent;
 * on success only its dispatched_orders list goes to the view. init must run before the request so
 * the reply is received, and release unregisters.
 */
package com.telvitra.kongdoctor.presenter;

import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.events.Home;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.fragments.FragmentId;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.List;

public class DispatchedOrderPresenter extends BasePresenter {

    private IOrderListView mOrderListView;
    public DispatchedOrderPresenter(IOrderListView orderListView)
    {
        mOrderListView = orderListView;
    }

    public interface IOrderListView {
        void onDataLoadSuccess(List<OrderItem> orders);
    }

    public void init()
    {
        EventBus.getDefault().register(this);
    }

    public void release()
    {
        EventBus.getDefault().unregister(this);
    }

    public void requestOrderList()
    {
        EventBus.getDefault().post(new Home.WorkerSummaryReqEvent());
    }

    @Subscribe
    public void onEvent(Home.WorkerSummaryResEvent event)
    {
        // Any WorkerSummaryResEvent reaches this handler while registered, including ones
        // requested by HomePresenter.getSummary; failed replies are dropped without telling the
        // view.
        if(event.jsonResult.result == ErrorCode.SUCESS)
        {
            List<OrderItem> orders = event.workerSummaryOrders.dispatched_orders;
            mOrderListView.onDataLoadSuccess(orders);
        }
    }

    public void gotoDetail(OrderItem order)
    {
        // The detail page is keyed by the order number.
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EOrderDetailFragment, order.number));
    }
}
