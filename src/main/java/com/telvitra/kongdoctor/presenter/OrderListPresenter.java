/*
 * Loads the user's order list and opens an order's detail page through the event bus.
 * requestOrderList posts EOrderList, and a successful EOrderListRespEvent hands its orders to the
 * view. init must run before the request so the reply is received, and release unregisters.
 */
package com.telvitra.kongdoctor.presenter;

import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.fragments.FragmentId;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.List;

public class OrderListPresenter extends BasePresenter {

    private IOrderListView mOrderListView;
    public OrderListPresenter(IOrderListView orderListView)
    {
        mOrderListView = orderListView;
    }

    public interface IOrderListView{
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
        EventBus.getDefault().post(new EOrder.EOrderList());
    }

    @Subscribe
    public void onEvent(EOrder.EOrderListRespEvent event)
    {
        // A failed reply is dropped without calling the view, which keeps its current list.
        if(event.jsonResult.result == ErrorCode.SUCESS)
        {
            List<OrderItem> orders = event.orders;
            mOrderListView.onDataLoadSuccess(orders);
        }
    }

    public void gotoDetail(OrderItem order)
    {
        // The detail page is keyed by the order number.
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EOrderDetailFragment, order.number));
    }
}
