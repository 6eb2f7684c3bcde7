/*
 * Sends the app's order operations as event-bus requests: submitting, fetching detail, worker and
 * customer state changes, and payment. It handles three reply kinds: payment replies give the view
 * a WXPayReq or show an error toast, submit results go back and announce a new order, and order
 * action replies go to the view unchanged. init must run before requests so their replies are
 * received.
 */
package com.telvitra.kongdoctor.presenter;

import com.telvitra.kongdoctor.Constants;
import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.bean.WXPayReq;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.fragments.FragmentId;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class OrderPresenter extends BasePresenter {

    private IOrderDetailView mOrderDetailView;
    public OrderPresenter(IOrderDetailView orderDetailView)
    {
        mOrderDetailView = orderDetailView;
    }
    public OrderPresenter()
    {
    }
    public interface IOrderDetailView{
        void onOrderActionResponse(EOrder.EOrderActionResEvent action);
        void onPay(WXPayReq wxPayReq);
    }

    public void init()
    {
        EventBus.getDefault().register(this);
    }

    public void release()
    {
        EventBus.getDefault().unregister(this);
    }

    public void submitOrder(int service_type,
                            String air_brand, String air_brand_code,
                            String air_model, String air_model_code,
                            String address, String address_to,
                            String issue_desc, String issue_desc_code,
                            double loc_latitude, double loc_longitude)
    {
        EventBus.getDefault().post(new EOrder.ESubmitOrder(service_type, air_brand, air_brand_code,
            air_model, air_model_code, address, address_to, issue_desc, issue_desc_code, loc_latitude, loc_longitude));
    }

    public void getOrderDetail(String orderNo)
    {
        EventBus.getDefault().post(new EOrder.EOrderDetail(orderNo));
    }

    public void doback() {
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EBack));
    }

    /**
     * The action methods differ only in the OrderAction code sent with the order number;
     * startRepair also carries a description text.
     */
    public void confirmOrder(String orderNo) {
        EventBus.getDefault().post(new EOrder.EOrderActionReqEvent(orderNo, Constants.OrderAction.Worker_Confirm_Dispatch));
    }

    public void ignoreOrder(String orderNo) {
        EventBus.getDefault().post(new EOrder.EOrderActionReqEvent(orderNo, Constants.OrderAction.Worker_Cancel_Dispatch));
    }

    public void cancelOrder(String orderNo)
    {
        EventBus.getDefault().post(new EOrder.EOrderActionReqEvent(orderNo, Constants.OrderAction.Customer_Cancel));
    }

    public void startRepair(String orderNo, String action_desc)
    {
        EventBus.getDefault().post(new EOrder.EOrderActionReqEvent(orderNo, Constants.OrderAction.Worker_Estimate,action_desc));
    }

    public void finishRepair(String orderNo)
    {
        EventBus.getDefault().post(new EOrder.EOrderActionReqEvent(orderNo, Constants.OrderAction.Finish_Job));
    }

    public void pay(String orderNumber, String total_fee_str, String air_brand, int payChannel) {
        // The order number fills both of the event's first two arguments.
        EventBus.getDefault().post(new EOrder.EPayEvent(orderNumber, orderNumber, total_fee_str, air_brand,payChannel));
    }

    @Subscribe
    public void onEvent(EOrder.EPayRespEvent payRespEvent) {
        if(payRespEvent.jsonResult.result == ErrorCode.SUCESS)
        {
            // On success the view gets the payment request to act on; on failure the server
            // message is shown as a toast.
            mOrderDetailView.onPay(payRespEvent.mWXPayReq);
        } else
        {
            EventBus.getDefault().post(new ViewAction.ShowErrorToast(payRespEvent.jsonResult.msg));
        }
    }

    @Subscribe
    public void onEvent(EOrder.EStateEvent stateEvent) {
        if(stateEvent.jsonResult.result == ErrorCode.SUCESS)
        {
            // Success leaves the submit screen, then announces the new order with ENewOrderEvent,
            // then shows a success toast, in that order.
            EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EBack));
            EventBus.getDefault().post(new EOrder.ENewOrderEvent());
            EventBus.getDefault().post(new ViewAction.ShowErrorToast("预约成功！"));
        } else
        {
            // Any failure gets the same toast text, whatever the server returned.
            EventBus.getDefault().post(new ViewAction.ShowErrorToast("预约失败，请检查网络是否有问题！"));
        }
    }

    @Subscribe
    public void onEvent(EOrder.EOrderActionResEvent orderActionResEvent) {
        // Passed on without checking the result, so the view decides how to handle success and
        // failure.
        mOrderDetailView.onOrderActionResponse(orderActionResEvent);
    }
}
