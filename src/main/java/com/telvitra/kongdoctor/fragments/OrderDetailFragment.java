/*
 * Shows one order, fetched by its number, and offers the actions its current state allows in
 * customer or worker mode, including payment through WeChat or Alipay. onAttach creates the
 * OrderPresenter and registers with EventBus. onCreateView wires the buttons and asks the
 * presenter for the detail. The EOrderDetailRespEvent handler then stores mOrderItem and redraws
 * every label, button and diagnosis row from it. Alipay results and action responses go through
 * mHandler, and every action response or state-change event asks for the detail again. mDiagnosis
 * keeps the items the worker added on this page, so a pull refresh that replaces mOrderItem does
 * not drop them.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.baidu.location.BDLocation;
import com.telvitra.kongdoctor.App;
import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.Constants;
import com.telvitra.kongdoctor.DiagnosisSelectActivity;
import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.ReviewActivity;
import com.telvitra.kongdoctor.adapters.CommonAdapter;
import com.telvitra.kongdoctor.adapters.ViewHolder;
import com.telvitra.kongdoctor.bean.Diagnose;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.bean.WXPayReq;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.presenter.OrderPresenter;
import com.telvitra.kongdoctor.utils.DialogUtil;
import com.telvitra.kongdoctor.utils.LocationUtil;
import com.telvitra.kongdoctor.utils.PayResult;
import com.telvitra.kongdoctor.utils.Util;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.telrara.pulltorefresh.widget.XScrollView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.tencent.mm.sdk.modelpay.PayReq;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the presenter's detail view and as the scroll view's refresh listener. Every click
 * handler reads mOrderItem, which stays null until the first detail response arrives.
 */
public class OrderDetailFragment extends BaseFragment implements OrderPresenter.IOrderDetailView, XScrollView.IXScrollViewListener {
    /**
     * Request code for DiagnosisSelectActivity. It shares the value 1 with SDK_PAY_FLAG, but
     * request codes and Message.what values are checked in separate places, so they never meet.
     */
    private static final int Diagnosis_Select_Key = 1;
    /**
     * Message.what values handled by mHandler. SDK_PAY_FLAG carries the raw Alipay result string.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Read from the "number" argument in onCreateView and reused for every presenter call and
     * ReviewActivity intent.
     */
    public String mOrderNumber;
    private OrderPresenter mOrderPresenter;
    private DialogPlus mPayDialog;
    /**
     * Set when the user picks a row in the pay dialog, then read by onPay to choose the payment
     * route. The dialog listener sets it before the installed-app check, so it changes even when
     * that check stops the payment.
     */
    private int mPayChannel = Constants.PayChannel.WXPAY;
    /**
     * Bound to the looper of the thread that builds the fragment. The Alipay worker thread sends
     * its result here so the dialogs are shown on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Parses the raw string that the pay thread put in msg.obj.
                    PayResult payResult = new PayResult((String) msg.obj);

                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        DialogUtil.showDialog(getActivity(), "提示", "支付成功!");
                        // After a successful payment, hiding the action button keeps the pay
                        // button from being pressed a second time.
                        getView().findViewById(R.id.action).setVisibility(View.GONE);
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            DialogUtil.showDialog(getActivity(), "提示", "支付结果确认中!");
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            DialogUtil.showDialog(getActivity(), "提示", "支付失败!");
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    // Shows whatever msg.obj holds, after a fixed prefix.
                    DialogUtil.showDialog(getActivity(), "提示", "检查结果为：" + msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    };
    private XScrollView mScrollView;
    private OrderItem mOrderItem;
    /**
     * True from onRefresh until onLoaded. While it is set, a detail response merges mDiagnosis
     * back in and stops the refresh header.
     */
    private boolean mIsRefreshing = false;
    /**
     * Holds one inflated diagnosis_item row per entry of mOrderItem.diagnosis. Each detail
     * response rebuilds its rows.
     */
    private LinearLayout mStubViewDiagnosis;
    /**
     * Items added through onActivityResult that the server does not have yet. They are cleared
     * when start work sends the full list.
     */
    private ArrayList<Diagnose.Item> mDiagnosis = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The outer layout holds the scroll view and the buttons. The scrolling content is
        // inflated separately below and handed to XScrollView.
        View view = inflater.inflate(R.layout.order_detail_fragment, container, false);
        mScrollView = (XScrollView) view.findViewById(R.id.scrollView);
        // Only pull-to-refresh is turned on, so onRefresh is the only listener callback that does
        // any work.
        mScrollView.setPullRefreshEnable(true);
        mScrollView.setPullLoadEnable(false);
        mScrollView.setAutoLoadEnable(false);
        mScrollView.setIXScrollViewListener(this);
        mScrollView.setRefreshTime(getTime());
        // Inflated with no parent, so the root's layout params are not applied. The scroll view
        // decides how the content is placed.
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.order_detail_fragment_content, null);
        mScrollView.setView(content);
        // Built here so mPayDialog is never null when onPay dismisses it. The pay button builds it
        // again before showing it.
        initPayDialog();
        mStubViewDiagnosis = (LinearLayout) view.findViewById(R.id.stub_diagnosis);
        mStubViewDiagnosis.removeAllViews();
        // Customer mode hides the accept/ignore bar and the add-diagnosis button, which only the
        // worker uses.
        if (AppConfig.isCustomMode()) {
            view.findViewById(R.id.accept_action).setVisibility(View.GONE);
            view.findViewById(R.id.btn_add_diagnosis).setVisibility(View.GONE);
        }
        // The fragment needs a "number" argument. Without arguments, getArguments() returns null
        // and this line throws.
        mOrderNumber = getArguments().getString("number");
        setTitle(view, "订单" + mOrderNumber);
        // The reply comes back as an EOrderDetailRespEvent and is handled by onEvent below, not
        // returned here.
        mOrderPresenter.getOrderDetail(mOrderNumber);
        view.findViewById(R.id.accept_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of the confirm comes back through onOrderActionResponse, which
                // reloads the detail.
                mOrderPresenter.confirmOrder(mOrderNumber);
            }
        });
        view.findViewById(R.id.ignore_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("确认不接此单？");
                builder.setTitle("提示");

                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Ignores the order and leaves the page at once, without waiting for the
                        // server's answer.
                        mOrderPresenter.ignoreOrder(mOrderNumber);
                        mOrderPresenter.doback();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();

            }
        });

        view.findViewById(R.id.btn_add_diagnosis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DiagnosisSelectActivity.class);
                // The chosen item returns through onActivityResult with Diagnosis_Select_Key.
                startActivityForResult(intent, Diagnosis_Select_Key);
            }
        });
        // The meaning of this button depends on the mode and on mOrderItem.state. The branches
        // match the labels that the detail handler sets, and the < and >= tests rely on the
        // numeric order of the OrderState constants.
        view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.isCustomMode()) { //用户模式

                    // Any state before Worker_Confirm_Dispatch can still be cancelled. After
                    // confirming, the page is left without waiting for the reply.
                    if (mOrderItem.state < Constants.OrderState.Worker_Confirm_Dispatch) {  //取消订单
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("确认取消订单？");
                        builder.setTitle("提示");

                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mOrderPresenter.cancelOrder(mOrderItem.number);
                                mOrderPresenter.doback();
                            }
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    } else if (mOrderItem.state == Constants.OrderState.Estimated) { //服务完成，支付
                        // A total of zero or less skips the pay dialog. For example, an order with
                        // no fee items shows the zero-amount notice.
                        if (mOrderItem.getTotal_fee() <= 0) {
                            DialogUtil.showDialog(getActivity(), "提示", "金额为零，无需支付！");
                            return;
                        }
                        // Builds a fresh dialog each time from the current AppConfig.sPayChannels
                        // before showing it.
                        initPayDialog();
                        mPayDialog.show();
                    } else if (mOrderItem.state == Constants.OrderState.Job_Finish) { //已支付，准备评论
                        // With no review yet, only the order number is passed, so ReviewActivity
                        // starts empty for writing.
                        Intent intent = new Intent(getActivity(), ReviewActivity.class);
                        intent.putExtra("order_number", mOrderNumber);
                        startActivity(intent);
                    } else if (mOrderItem.state >= Constants.OrderState.Reviewed) { //已查看评价
                        Intent intent = new Intent(getActivity(), ReviewActivity.class);
                        // With an existing review, its rate and content are passed so
                        // ReviewActivity can show them.
                        intent.putExtra("rate", mOrderItem.review.rate);
                        intent.putExtra("content", mOrderItem.review.content);
                        intent.putExtra("order_number", mOrderNumber);
                        startActivity(intent);
                    }

                } else {  //服务方式
                    if (mOrderItem.state == Constants.OrderState.Worker_Confirm_Dispatch) { //开始施工
                        // Work cannot start until at least one service item is listed.
                        if (mOrderItem.diagnosis.size() == 0) {
                            DialogUtil.showDialog(getActivity(), "提示", "请添加服务项目！");
                        } else {
                            // The local additions are already in mOrderItem.diagnosis and go to
                            // the server in the JSON below. Clearing them keeps a later refresh
                            // from adding them twice.
                            mDiagnosis.clear();
                            // Serialises every item, both those from the server and those added
                            // here, as one JSON array.
                            String diagnosis_json = new Gson().toJson(mOrderItem.diagnosis);
                            mOrderPresenter.startRepair(mOrderItem.number, diagnosis_json);
                        }
                    } else if (mOrderItem.state == Constants.OrderState.Paid) { //完成施工
                        mOrderPresenter.finishRepair(mOrderItem.number);
                    } else if (mOrderItem.state >= Constants.OrderState.Reviewed) { //已查看评价
                        Intent intent = new Intent(getActivity(), ReviewActivity.class);
                        intent.putExtra("rate", mOrderItem.review.rate);
                        intent.putExtra("content", mOrderItem.review.content);
                        intent.putExtra("order_number", mOrderNumber);
                        startActivity(intent);
                    }
                }
            }
        });

        view.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderPresenter.doback();
            }
        });

        view.findViewById(R.id.iv_call_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the detail has loaded there is no phone number to call.
                if (mOrderItem == null) return;
                TelephonyManager mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // If the SIM state is absent, locked, needs a PIN or PUK, or is unknown, a dialog
                // is shown instead of a call. Confirming that dialog posts a logout request.
                switch (mTelephonyManager.getSimState()) {
                    case TelephonyManager.SIM_STATE_ABSENT:
                    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    case TelephonyManager.SIM_STATE_UNKNOWN:
                        String hint = "SIM卡错误，请检查是否正确插入SIM卡！";
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(hint);
                        builder.setTitle("提示");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                EventBus.getDefault().post(new Login.DoLoginOutReqEvent());
                            }
                        });
                        builder.create().show();
                        break;
                    default:
                        // A customer calls the worker and a worker calls the customer. If the
                        // profile or phone is null, nothing happens. ACTION_CALL dials directly,
                        // so it needs the CALL_PHONE permission.
                        if (AppConfig.isCustomMode() && mOrderItem.worker_profile != null
                                && mOrderItem.worker_profile.phone != null) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mOrderItem.worker_profile.phone));
                            startActivity(intent);
                        } else if (!AppConfig.isCustomMode() && mOrderItem.customer_profile != null
                                && mOrderItem.customer_profile.phone != null) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mOrderItem.customer_profile.phone));
                            startActivity(intent);
                        }
                        break;
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration here is paired with unregister in onDetach. The presenter is created here
        // too, because onCreateView calls it.
        EventBus.getDefault().register(this);
        mOrderPresenter = new OrderPresenter(this);
        mOrderPresenter.init();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
        // Releases the presenter made in onAttach.
        mOrderPresenter.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, so a cancelled selection is ignored.
        if (resultCode != -1) return;

        switch (requestCode) {
            case Diagnosis_Select_Key: {
                // The key names a group in AppConfig.configCheckMap, and DIAGNOSIS_INDEX picks one
                // item in it, with 0 as the default.
                String key = data.getStringExtra("DIAGNOSIS");
                if (key != null) {
                    int index = data.getIntExtra("DIAGNOSIS_INDEX", 0);
                    ArrayList<Diagnose.Item> itemlist = AppConfig.configCheckMap.get(key);
                    final Diagnose.Item diagnose = itemlist.get(index);
                    // The item goes into mDiagnosis so it survives a refresh, and into
                    // mOrderItem.diagnosis so the total and the start-work JSON include it.
                    mDiagnosis.add(diagnose);
                    mOrderItem.diagnosis.add(diagnose);

                    final View dView = LayoutInflater.from(getActivity()).inflate(R.layout.diagnosis_item, null);
                    ((TextView) dView.findViewById(R.id.title)).setText(diagnose.title);
                    ((TextView) dView.findViewById(R.id.desc)).setText(diagnose.desc);
                    ((TextView) dView.findViewById(R.id.fee)).setText(diagnose.fee + "元");
                    // The delete control appears only for a worker while the order is in
                    // Worker_Confirm_Dispatch, the one state where start work sends the list.
                    if (!AppConfig.isCustomMode() && mOrderItem.state == Constants.OrderState.Worker_Confirm_Dispatch) {
                        dView.findViewById(R.id.delete).setVisibility(View.VISIBLE);
                        dView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mStubViewDiagnosis.removeView(dView);
                                // Removed by item: a row's position changes once a row above it is
                                // deleted.
                                mOrderItem.diagnosis.remove(diagnose);
                                mDiagnosis.remove(diagnose);
                                mStubViewDiagnosis.requestLayout();
                                ((TextView) getView().findViewById(R.id.total)).setText(String.format("%.2f", mOrderItem.getTotal_fee()));
                            }
                        });
                    }
                    // Appends the row and then recomputes the total from getTotal_fee, which now
                    // includes the new fee.
                    mStubViewDiagnosis.addView(dView);
                    mScrollView.requestLayout();
                    ((TextView) getView().findViewById(R.id.total)).setText(mOrderItem.getTotal_fee() + "元");
                }
            }
            break;
        }

    }

    /**
     * A list dialog of AppConfig.sPayChannels. The switch maps row 0 to WeChat and row 1 to
     * Alipay, so the list must keep that order.
     */
    private void initPayDialog() {
        mPayDialog = DialogPlus.newDialog(getActivity())
                .setContentHolder(new ListHolder())
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAdapter(new CommonAdapter<String>(getActivity(), AppConfig.sPayChannels, R.layout.simple_list_item) {
                    @Override
                    public void convert(ViewHolder holder, String s) {
                        holder.setText(R.id.text_view, s);
                    }
                })
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        // Closes the dialog before any check, so a failed check leaves only the
                        // notice on screen.
                        mPayDialog.dismiss();
                        switch (position) {
                            case 0://微信支付
                                mPayChannel = Constants.PayChannel.WXPAY;
                                // App.mWXAPI reports whether the WeChat app is installed. Without
                                // it, no payment request is sent.
                                if (!App.mWXAPI.isWXAppInstalled()) {
                                    DialogUtil.showDialog(getActivity(), "提示", "您尚未安装微信，请下载微信！");
                                    return;
                                }
                                break;
                            case 1://支付宝
                                mPayChannel = Constants.PayChannel.ALIPAY;
                                // Checks by package name that the Alipay app is installed.
                                if (!Util.checkApkExist(getActivity(), "com.eg.android.AlipayGphone")) {
                                    DialogUtil.showDialog(getActivity(), "提示", "您尚未安装支付宝，请下载支付宝！");
                                    return;
                                }
                                break;
                            // Any other row closes the dialog without paying.
                            default:
                                return;
                        }
                        // The payment title is the brand and the order time joined by a space.
                        String name = String.format("%s %s", mOrderItem.air_brand, mOrderItem.timeToStr());
                        // The fee is passed as text by string concatenation, so a total of 120.0
                        // is sent as "120.0". The server's answer arrives in onPay.
                        mOrderPresenter.pay(mOrderItem.number, mOrderItem.getTotal_fee() + "", name, mPayChannel);
                    }
                })
                .setExpanded(false)
                .setCancelable(true)
                .create();
    }

    /**
     * Handles the detail reply for this page. It sets visibility and labels for both modes first,
     * then the shared fields, then rebuilds the diagnosis rows and the total.
     */
    @Subscribe
    public void onEvent(EOrder.EOrderDetailRespEvent eOrderDetailRespEvent) {
        String profile_name = "";
        String avatar = "";
        // A failed answer carries no order: the page keeps what it shows and says why.
        if (eOrderDetailRespEvent.jsonResult.result != ErrorCode.SUCESS) {
            EventBus.getDefault().post(new ViewAction.ShowErrorToast(eOrderDetailRespEvent.jsonResult.msg));
            if (mIsRefreshing) {
                onLoaded();
            }
            return;
        }
        // Replaces the whole order. Local additions survive only through the mDiagnosis merge
        // below.
        mOrderItem = eOrderDetailRespEvent.orderItem;
        if (AppConfig.isCustomMode()) {
            if (mOrderItem.worker_profile != null) {
                profile_name = mOrderItem.worker_profile.bus_name;
                String phone = mOrderItem.worker_profile.phone;
                avatar = mOrderItem.worker_profile.avatar;
            }
            // Restores the default white style first. The cancel branch below overrides it with
            // the ignore-style colours.
            if (mOrderItem.state != Constants.OrderState.Job_Working) {
                ((Button) getView().findViewById(R.id.action)).setTextColor(Color.WHITE);
                ((Button) getView().findViewById(R.id.action)).setBackgroundResource(R.drawable.button_bg_selector);
            }

            if (mOrderItem.state < Constants.OrderState.Worker_Confirm_Dispatch) { //已预约，显示取消订单
                ((Button) getView().findViewById(R.id.action)).setVisibility(View.VISIBLE);
                ((Button) getView().findViewById(R.id.action)).setText(R.string.cancel_order);
                ((Button) getView().findViewById(R.id.action)).setTextColor(getResources().getColorStateList(R.color.ignore_order_textcolor_selector));
                ((Button) getView().findViewById(R.id.action)).setBackgroundResource(R.drawable.ignore_order_selector);
            } else if (mOrderItem.state == Constants.OrderState.Job_Working) { //已取消订单，不显示
                ((Button) getView().findViewById(R.id.action)).setVisibility(View.GONE);
            } else if (mOrderItem.state == Constants.OrderState.Estimated) { //服务完成，准备支付
                ((Button) getView().findViewById(R.id.action)).setText(R.string.pay);
                ((Button) getView().findViewById(R.id.action)).setBackgroundResource(R.drawable.pay_bg_selector);
                ((Button) getView().findViewById(R.id.action)).setVisibility(View.VISIBLE);
            } else if (mOrderItem.state == Constants.OrderState.Job_Finish) { //已支付，准备评论
                ((Button) getView().findViewById(R.id.action)).setText(R.string.comment);
                ((Button) getView().findViewById(R.id.action)).setVisibility(View.VISIBLE);
            } else if (mOrderItem.state >= Constants.OrderState.Reviewed) {  //已查看评价
                // The reviewed button is shown only when a review exists, because its click
                // handler reads review.rate and review.content.
                if (mOrderItem.review != null) {  //如果没有评价，不显示
                    getView().findViewById(R.id.action).setVisibility(View.VISIBLE);
                    ((Button) getView().findViewById(R.id.action)).setText(R.string.reviewed);
                } else {
                    getView().findViewById(R.id.action).setVisibility(View.GONE);
                }
            } else {
                ((Button) getView().findViewById(R.id.action)).setVisibility(View.GONE);
            }
        } else {
            if (mOrderItem.customer_profile != null) {
                profile_name = mOrderItem.customer_profile.bus_name;
                String phone = mOrderItem.customer_profile.phone;
                avatar = mOrderItem.customer_profile.avatar;
            }

            // The ignore button gets white text in every state except Dispatched, which uses the
            // selector colour below.
            if (mOrderItem.state != Constants.OrderState.Dispatched) {
                ((Button) getView().findViewById(R.id.ignore_order)).setTextColor(Color.WHITE);
            }

            // A newly dispatched order shows only the accept/ignore bar.
            if (mOrderItem.state == Constants.OrderState.Dispatched) {   //已预约
                getView().findViewById(R.id.action).setVisibility(View.GONE);
                getView().findViewById(R.id.btn_add_diagnosis).setVisibility(View.GONE);
                getView().findViewById(R.id.accept_action).setVisibility(View.VISIBLE);
                ((Button) getView().findViewById(R.id.ignore_order)).setTextColor(getResources().getColorStateList(R.color.ignore_order_textcolor_selector));
            } else if (mOrderItem.state == Constants.OrderState.Worker_Confirm_Dispatch) {  //等待服务
                // Waiting to start: the worker can add items and press start.
                getView().findViewById(R.id.accept_action).setVisibility(View.GONE);
                getView().findViewById(R.id.action).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_add_diagnosis).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.id_diagnosis).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.id_diagnosis_items).setVisibility(View.VISIBLE);
                ((Button) getView().findViewById(R.id.action)).setText(R.string.start_working);
            } else if (mOrderItem.state == Constants.OrderState.Paid) {
                // After payment, the worker can only finish. Adding items is hidden.
                getView().findViewById(R.id.accept_action).setVisibility(View.GONE);
                getView().findViewById(R.id.btn_add_diagnosis).setVisibility(View.GONE);
                getView().findViewById(R.id.action).setVisibility(View.VISIBLE);
                ((Button) getView().findViewById(R.id.action)).setText(R.string.finish_working);
            } else if (mOrderItem.state >= Constants.OrderState.Reviewed) {  //已查看评价
                getView().findViewById(R.id.accept_action).setVisibility(View.GONE);
                getView().findViewById(R.id.btn_add_diagnosis).setVisibility(View.GONE);
                if (mOrderItem.review != null) {  //如果没有评价，不显示
                    getView().findViewById(R.id.action).setVisibility(View.VISIBLE);
                    ((Button) getView().findViewById(R.id.action)).setText(R.string.reviewed);
                } else {
                    getView().findViewById(R.id.action).setVisibility(View.GONE);
                }
            } else {
                ((Button) getView().findViewById(R.id.action)).setVisibility(View.GONE);
            }
        }

        ((TextView) getView().findViewById(R.id.profile_name)).setText(profile_name);
        // Loads the avatar only when there is a non-empty string. It looks the view up through the
        // activity, not the fragment view.
        if (avatar != null && avatar.length() > 0)
            ((SimpleDraweeView) getActivity().findViewById(R.id.avatar)).setImageURI(Uri.parse(avatar));
        // Puts the model in parentheses after the brand. For example, brand "A" and model "B1"
        // show as "A(B1)".
        String model = "(" + mOrderItem.air_model + ")";
        ((TextView) getView().findViewById(R.id.server_type)).setText(Util.getServerTypeName(mOrderItem.service_type) + "服务");
        ((TextView) getView().findViewById(R.id.brand)).setText(mOrderItem.air_brand + model);
        ((TextView) getView().findViewById(R.id.address)).setText(mOrderItem.address);
        // service_type 4 fills the issue row with issue_desc. Type 2 relabels that row and shows
        // address_to. Every other type hides the row.
        if (mOrderItem.service_type == 4) {
            ((TextView) getView().findViewById(R.id.issue)).setText(mOrderItem.issue_desc);
        } else if (mOrderItem.service_type == 2) {
            ((TextView) getView().findViewById(R.id.id_issue)).setText("目的地址：");
            ((TextView) getView().findViewById(R.id.issue)).setText(mOrderItem.address_to);
        } else {
            getView().findViewById(R.id.issue_layout).setVisibility(View.GONE);
        }

        // Without a current location or the order's coordinates, the distance stays at the "0.0公里"
        // default.
        BDLocation bdLocation = LocationUtil.getInstance(getActivity()).getLocation();
        double dis = 0;
        String tv_distance = "0.0公里";
        if (bdLocation != null && mOrderItem.loc_longitude != null && mOrderItem.loc_latitude != null &&
                mOrderItem.loc_longitude.length() > 0 && mOrderItem.loc_latitude.length() > 0) {
            // Divides the LocationUtil.Distance result by 1000 and formats it to two decimals. For
            // example, 1500 becomes 1.5, shown as "1.50公里". Note the longitude-first argument
            // order.
            dis = LocationUtil.Distance(bdLocation.getLongitude(), bdLocation.getLatitude(), Double.valueOf(mOrderItem.loc_longitude), Double.valueOf(mOrderItem.loc_latitude)) / 1000;
            tv_distance = String.format("%.2f公里", dis);
        }
        ((TextView) getView().findViewById(R.id.tv_location)).setText(tv_distance);
        // Replaced on every response. It opens the route page in gotomap.
        getView().findViewById(R.id.layout_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotomap();
            }
        });

        // Only on a pull refresh in worker mode at or after Worker_Confirm_Dispatch are the unsent
        // local items appended to the server's fresh list, so they stay visible and keep counting
        // in the total.
        if (mIsRefreshing && !AppConfig.isCustomMode() && mOrderItem.state >= Constants.OrderState.Worker_Confirm_Dispatch) {
            mOrderItem.diagnosis.addAll(mDiagnosis);
        }

        // Rows are rebuilt from scratch each time, so the list matches mOrderItem.diagnosis
        // exactly.
        mStubViewDiagnosis.removeAllViews();
        // The diagnosis headers are shown when there are items. Nothing here hides them again when
        // there are none.
        if (mOrderItem.diagnosis.size() > 0) {
            getView().findViewById(R.id.id_diagnosis).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.id_diagnosis_items).setVisibility(View.VISIBLE);
        }
        for (final Diagnose.Item d : mOrderItem.diagnosis) {
            final View dView = LayoutInflater.from(getActivity()).inflate(R.layout.diagnosis_item, null);
            ((TextView) dView.findViewById(R.id.title)).setText(d.title);
            ((TextView) dView.findViewById(R.id.desc)).setText(d.desc);
            ((TextView) dView.findViewById(R.id.fee)).setText(String.format("%.2f", d.fee));
            mStubViewDiagnosis.addView(dView);
            // Deletion is allowed under the same rule as in onActivityResult. Each row removes its
            // own item by reference from both lists and then rewrites the total.
            if (!AppConfig.isCustomMode() && mOrderItem.state == Constants.OrderState.Worker_Confirm_Dispatch) {
                dView.findViewById(R.id.delete).setVisibility(View.VISIBLE);
                dView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mStubViewDiagnosis.removeView(dView);
                        mOrderItem.diagnosis.remove(d);
                        mDiagnosis.remove(d);
                        mStubViewDiagnosis.requestLayout();
                        ((TextView) getView().findViewById(R.id.total)).setText(String.format("%.2f", mOrderItem.getTotal_fee()));
                    }
                });
            }
        }
        ((TextView) getView().findViewById(R.id.total)).setText(String.format("%.2f", mOrderItem.getTotal_fee()));

        ((TextView) getView().findViewById(R.id.state)).setText(mOrderItem.statusToStr());
        ((TextView) getView().findViewById(R.id.state)).setTextColor(mOrderItem.getStateColor());

        // Ends the refresh only after the views are filled. The failure path above does the same.
        if (mIsRefreshing) {
            onLoaded();
        }
    }

    /**
     * Posted to mHandler, so the view work runs on the handler's thread whatever thread delivered
     * the event.
     */
    @Override
    public void onOrderActionResponse(EOrder.EOrderActionResEvent eOrderActionResEvent) {
        final EOrder.EOrderActionResEvent event = eOrderActionResEvent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event.jsonResult.result == ErrorCode.SUCESS) {
                    // On success, state 5 hides both the action and add-diagnosis buttons, and
                    // state 8 hides only the action button. Other states change nothing here
                    // before the reload.
                    if (event.mActionRes.state == 5) { //完成服务
                        getView().findViewById(R.id.action).setVisibility(View.GONE);
                        getView().findViewById(R.id.btn_add_diagnosis).setVisibility(View.GONE);
                    } else if (event.mActionRes.state == 8) {
                        getView().findViewById(R.id.action).setVisibility(View.GONE);
                    }
                } else {
                    // A failure is shown as a toast. The page is still reloaded below.
                    EventBus.getDefault().post(new ViewAction.ShowErrorToast(event.jsonResult.msg));
                }
                // Every response triggers a fresh detail request, and its handler redraws the
                // buttons from the new state.
                mOrderPresenter.getOrderDetail(mOrderNumber);
            }
        });
    }

    /**
     * Receives the server's payment parameters and sends them to the channel chosen in the pay
     * dialog.
     */
    @Override
    public void onPay(final WXPayReq wxPayReq) {
        switch (mPayChannel) {
            case Constants.PayChannel.WXPAY: //微信支付
                // Copies the server's fields into the WeChat SDK request. packageValue is the
                // fixed "Sign=WXPay" value that the app payment call uses.
                PayReq req = new PayReq();
                req.appId = wxPayReq.appid;
                req.partnerId = wxPayReq.partnerid;
                req.prepayId = wxPayReq.prepayid;
                req.packageValue = "Sign=WXPay";
                req.nonceStr = wxPayReq.noncestr;
                req.timeStamp = wxPayReq.timestamp;
                req.sign = wxPayReq.sign;
                App.mWXAPI.sendReq(req);
                break;
            case Constants.PayChannel.ALIPAY://支付宝

                // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread. The
                // result comes back to mHandler as SDK_PAY_FLAG.
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // Alipay's order string is read from the same WXPayReq bean, in
                        // order_info.
                        PayTask alipay = new PayTask(getActivity());
                        String result = alipay.pay(wxPayReq.order_info);

                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();
                break;
            default:
                break;
        }

        // Dismisses again in case the dialog was reopened before the server answered.
        mPayDialog.dismiss();
    }

    @Override
    public void onRefresh() {
        mIsRefreshing = true;
        mOrderPresenter.getOrderDetail(mOrderNumber);
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Stops the refresh and load-more indicators, stamps the refresh time and clears the
     * refreshing flag.
     */
    private void onLoaded() {
        mScrollView.stopRefresh();
        mScrollView.stopLoadMore();
        mScrollView.setRefreshTime(getTime());
        mIsRefreshing = false;
    }

    /**
     * Month-day hour:minute in the China locale, used for the refresh header's last-updated text.
     */
    private String getTime() {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        return format.format(new Date());
    }

    /**
     * A state change pushed from elsewhere, handled on mHandler's thread.
     */
    @Subscribe
    public void onEvent(EOrder.EStateChangedEvent estateChanged) {
        final EOrder.EStateChangedEvent event = estateChanged;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // State 6 hides the action button and shows the paid label at once. The reload
                // below then replaces that label with statusToStr.
                if (event.state == 6) {
                    getView().findViewById(R.id.action).setVisibility(View.GONE);
                    ((TextView) getView().findViewById(R.id.state)).setText("已支付");
                }
                mOrderPresenter.getOrderDetail(mOrderNumber);
            }
        });
    }

    /**
     * Opens a driving route from the current location to the order's coordinates inside
     * WebFragment. If the location or either coordinate is missing or empty, it does nothing.
     */
    private void gotomap() {
        BDLocation bdLocation = LocationUtil.getInstance(getActivity()).getLocation();
        if (bdLocation == null || mOrderItem.loc_longitude == null || mOrderItem.loc_latitude == null ||
                mOrderItem.loc_longitude.length() <= 0 || mOrderItem.loc_latitude.length() <= 0)
            return;

        // The latlng parameters put latitude first, while LocationUtil.Distance above takes
        // longitude first.
        String originStr = "origin=latlng:" + bdLocation.getLatitude() + "," + bdLocation.getLongitude() + "|name:起点";
        String destinationStr = "destination=latlng:" + mOrderItem.loc_latitude + "," + mOrderItem.loc_longitude + "|name:终点";
        String url = "http://api.map.baidu.com/direction?" + originStr + "&" + destinationStr + "&mode=driving&output=html&src=空调医生|空调医生&region=中国&coord_type=gcj02";
        Bundle data = new Bundle();
        data.putString(WebFragment.KEY_URL, url);
        data.putString(WebFragment.KEY_TITLE, "位置导航");
        // The page is switched through an EventBus event, not by starting a fragment transaction
        // here.
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EWebFragment, data));

    }

}
