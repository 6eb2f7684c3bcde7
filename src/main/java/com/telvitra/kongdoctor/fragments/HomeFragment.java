/*
 * Builds the app's home screen in one of two layouts, chosen by AppConfig.isCustomMode().
 * Customers get four appointment buttons and an order-count badge. Workers get their balance,
 * counts of working and dispatched orders, and a start/stop receiving toggle. A HomePresenter
 * created in onCreate fetches the banner activity list and the order summary, and answers through
 * the IHomeView callbacks that fill these views. Pull-to-refresh and the EventBus events for order
 * state changes, new orders and successful login all re-request the summary. The inflated root is
 * cached, so listeners are wired once for each fragment instance.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.Constants;
import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.ServerConstants;
import com.telvitra.kongdoctor.bean.ActivityItem;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.Home;
import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.presenter.HomePresenter;
import com.telvitra.kongdoctor.presenter.LoginManager;
import com.telvitra.kongdoctor.utils.DialogUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.telrara.pulltorefresh.widget.XScrollView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts both as the presenter's view and as the pull-to-refresh listener, so presenter results and
 * user refresh gestures both land here.
 */
public class HomeFragment extends Fragment implements HomePresenter.IHomeView, XScrollView.IXScrollViewListener {

    /**
     * Shared instance handed out by getInstance; onDestroy sets it back to null so the next call
     * builds a fresh fragment.
     */
    private static HomeFragment homeFragment;
    /**
     * Lazily creates the shared fragment; synchronized so two threads calling at once still get
     * the same object.
     */
    public static synchronized HomeFragment getInstance() {
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        return homeFragment;
    }

    /**
     * The views from here to unconfirmOrderView are assigned only in the worker branch of
     * onCreateView; in customer mode they stay null.
     */
    private TextView moneyTextView;
    private TextView beginRecvTips;
    private Button beginReceiveButton;
    private TextView repairingOrderNumView;
    private TextView unconfirmOrderNumView;
    private View repairingOrderView;
    private View unconfirmOrderView;
    /**
     * Created in onCreate and released in onDestroy, so it lives as long as the fragment, not as
     * long as its view.
     */
    private HomePresenter mHomePresenter;

    /**
     * Root view kept across onCreateView calls so the hierarchy and its listeners are built only
     * once.
     */
    private View fragView;

    private XScrollView mScrollView;
    /**
     * Latest customer order summary; onShowCustomerSummerayList swaps in the incoming list by
     * reference.
     */
    private List<OrderItem> mOrders = new ArrayList<OrderItem>();
    /**
     * Handler bound to the looper of the thread that constructs the fragment; the badge updates
     * are posted through it.
     */
    private Handler mHandler = new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A second onCreateView call, for example after the fragment is re-attached, returns the
        // existing view with its state instead of inflating again.
        if(fragView != null){
            return fragView;
        }
        fragView = inflater.inflate(R.layout.home_fragment, container, false);
        mScrollView = (XScrollView) fragView.findViewById(R.id.xscroll_view);
        // Only pull-down refresh is active; load-more and auto-load are off, which is why
        // onLoadMore is empty.
        mScrollView.setPullRefreshEnable(true);
        mScrollView.setPullLoadEnable(false);
        mScrollView.setAutoLoadEnable(false);
        mScrollView.setIXScrollViewListener(HomeFragment.this);
        mScrollView.setRefreshTime(getTime());

        // The content layout is inflated without a parent and then handed to the scroll view as
        // its scrolling child.
        View content = LayoutInflater.from(getActivity()).inflate(
                R.layout.home_fragment_content, null);
        mScrollView.setView(content);

        // The order-list button is wired in both modes; only its title text differs below.
        fragView.findViewById(R.id.bt_myorder).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mHomePresenter.gotoMyOrderList();
            }
        });
        // 我的预约单
        final TextView ordertitle = (TextView) fragView.findViewById(R.id.tv_myorder);
        // Customer mode hides the money button and the worker panel and shows the appointment
        // panel; the else branch does the reverse.
        if(AppConfig.isCustomMode()){
            fragView.findViewById(R.id.bt_mymoney).setVisibility(View.GONE);
            fragView.findViewById(R.id.customer_layout).setVisibility(View.VISIBLE);
            fragView.findViewById(R.id.worker_layout).setVisibility(View.GONE);
            ordertitle.setText(R.string.myorderlist);
            // Each appointment button gets its own MyListener carrying a fixed service type.
            fragView.findViewById(R.id.bt_appoint1).setOnClickListener(new MyListener(Constants.ServerType.ServiceTypeInstall));
            fragView.findViewById(R.id.bt_appoint2).setOnClickListener(new MyListener(Constants.ServerType.ServiceTypeMoving));
            fragView.findViewById(R.id.bt_appoint3).setOnClickListener(new MyListener(Constants.ServerType.ServiceTypeMaintance));
            fragView.findViewById(R.id.bt_appoint4).setOnClickListener(new MyListener(Constants.ServerType.ServiceTypeRepair));

        }else{
            fragView.findViewById(R.id.bt_mymoney).setVisibility(View.VISIBLE);
            fragView.findViewById(R.id.worker_layout).setVisibility(View.VISIBLE);
            fragView.findViewById(R.id.customer_layout).setVisibility(View.GONE);
            moneyTextView = (TextView) fragView.findViewById(R.id.tv_curMoney_amount);
            beginRecvTips = (TextView) fragView.findViewById(R.id.begin_receiving);
            beginReceiveButton = (Button) fragView.findViewById(R.id.bt_begin_receive);
            repairingOrderView = fragView.findViewById(R.id.repairing_order);
            unconfirmOrderView = fragView.findViewById(R.id.unconfirm_order);
            repairingOrderNumView = (TextView) fragView.findViewById(R.id.repairing_order_num);
            unconfirmOrderNumView = (TextView) fragView.findViewById(R.id.unconfirm_order_num);
            ordertitle.setText(R.string.myrepairlist);
            fragView.findViewById(R.id.bt_mymoney).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 我的零钱
                    mHomePresenter.gotoMyMoney();
                }
            });
            fragView.findViewById(R.id.bt_begin_receive).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button stays disabled until onWorkerStateChangeFinished reports back, or
                    // until the stop dialog is cancelled or dismissed with back or an outside tap.
                    // This blocks a second start or stop request while one is pending.
                    beginReceiveButton.setEnabled(false);
                    // Stopping asks for confirmation first, while starting is requested straight
                    // away.
                    if(mHomePresenter.isReceiving()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("确定停止接单？");
                        builder.setTitle("提示");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The button stays disabled here; onWorkerStateChangeFinished
                                // re-enables it once the presenter reports the result.
                                mHomePresenter.stopReceive();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                beginReceiveButton.setEnabled(true);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                beginReceiveButton.setEnabled(true);
                            }
                        });

                        AlertDialog mAlertDialog = builder.create();
                        mAlertDialog.show();
                    }else{
                        mHomePresenter.beginReceive();
                    }
                }
            });
            ((TextView)fragView.findViewById(R.id.tv_news)).setText("行业资讯");

        }
        // Opens the ranking page by posting a SwitchFragmentEvent whose bundle carries the URL and
        // title for WebFragment.
        fragView.findViewById(R.id.bt_rank).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(WebFragment.KEY_URL,ServerConstants.SERVER_URL+"/n/page/ranking/");
                bundle.putString(WebFragment.KEY_TITLE,"排行榜");
                EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EWebFragment,bundle));
            }
        });
        fragView.findViewById(R.id.bt_news).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The news button opens a different page and title per mode, the same split as the
                // layout choice above.
                if(AppConfig.isCustomMode()){
                    bundle.putString(WebFragment.KEY_TITLE,"空调小常识");
                    bundle.putString(WebFragment.KEY_URL, ServerConstants.SERVER_URL+"/n/page/customerknown/");
                }else{
                    bundle.putString(WebFragment.KEY_TITLE,"行业资讯");
                    bundle.putString(WebFragment.KEY_URL, ServerConstants.SERVER_URL+"/n/page/news/");
                }
                EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EWebFragment,bundle));
            }
        });
        // Opens the hot-topics page the same way, through a WebFragment bundle on the EventBus.
        fragView.findViewById(R.id.bt_hots).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(WebFragment.KEY_URL,ServerConstants.SERVER_URL+"/n/page/hot/");
                bundle.putString(WebFragment.KEY_TITLE,"今日热门");
                EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EWebFragment,bundle));
            }
        });

        return fragView;
    }

    /**
     * Formats the current time as month-day hour:minute on a 24-hour clock; this is shown as the
     * last refresh time.
     */
    private String getTime() {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        Date date = new Date();
        return format.format(date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not just while its view exists, so summary
        // reloads can be triggered even when the view is not shown.
        EventBus.getDefault().register(this);
        mHomePresenter = new HomePresenter(this);
        // init runs before the first two requests; their answers come back through the IHomeView
        // callbacks below.
        mHomePresenter.init();
        mHomePresenter.getActivityList();
        mHomePresenter.getSummary();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unregistering and releasing the presenter here pairs with the setup in onCreate.
        mHomePresenter.release();
        // Clearing the shared reference lets getInstance create a new fragment after this one is
        // gone.
        homeFragment = null;
    }

    /**
     * 活动页面
     * @param activityList
     */
     @Override
    public void onShowActivityList(ArrayList<ActivityItem> activityList) {
        // A null or empty list leaves the pager as it was; the pull-refresh indicator still stops.
        if(activityList == null||activityList.size() == 0) {
            onLoaded();
            return;
        }
        final ArrayList<ActivityItem> myList = activityList;
        // The pager is looked up in the fragment's current view; if it is not found, the method
        // returns without stopping the refresh indicator.
        final LayoutInflater myinflater = getActivity().getLayoutInflater();
        View view = getView().findViewById(R.id.activity_viewpager);
        if(view == null)
            return;
        AutoScrollViewPager viewPager = (AutoScrollViewPager) view;

        // The adapter captures the list passed in, so page positions index straight into it and
        // getCount equals its size.
        viewPager.setAdapter(new PagerAdapter(){
            @Override
            public int getCount() {
                return myList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // Each page is inflated without a parent, added to the container, and returned as
                // its own key, which is why isViewFromObject compares identity.
                View view = myinflater.inflate(R.layout.activity_item,null);
                Uri uri = Uri.parse(myList.get(position).screenshot);
                SimpleDraweeView simpleDraweeView = (SimpleDraweeView)view.findViewById(R.id.activity_draweeView);
                simpleDraweeView.setImageURI(uri);
                container.addView(view);
                simpleDraweeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click sends the item at the position captured when the page was
                        // built.
                        mHomePresenter.gotoActivityPage(getActivity(),myList.get(position));
                    }
                });
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);//删除页卡
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view==object;
            }
        });
        // Pages advance automatically every 5000 ms.
        viewPager.setInterval(5000);
        viewPager.startAutoScroll();
        // Stopping the refresh indicator only after the adapter is set keeps the pull-refresh
        // spinner up until the banner is ready.
        onLoaded();
    }

    @Override
    public void onNoneActivityList() {
        // An empty answer from the presenter still has to end the pull-to-refresh animation.
        onLoaded();
    }

    @Override
    public void onWorkerStateChangeFinished(int state, int error) {
        // Re-enabling comes first, so the button becomes usable again whether the request
        // succeeded or failed.
        beginReceiveButton.setEnabled(true);
        if(error == ErrorCode.SUCESS) {
            // On success, state picks the tip and the button label. On failure, it only picks
            // which error dialog to show, and the labels stay as they were.
            if (state == AppConfig.WORKER_STATE_YES) {
                beginRecvTips.setVisibility(View.VISIBLE);
                beginRecvTips.setText(R.string.receiving);
                beginReceiveButton.setText(R.string.stop_receiving);
            } else {
                beginRecvTips.setVisibility(View.VISIBLE);
                beginRecvTips.setText(R.string.no_receiving);
                beginReceiveButton.setText(R.string.begin_receiving);
            }
        }else{
            if (state == AppConfig.WORKER_STATE_YES) {
                DialogUtil.showDialog(getActivity(),"提示","开始接单请求失败！");
            } else {
                DialogUtil.showDialog(getActivity(),"提示","停止接单请求失败！");
            }
        }
    }

    @Override
    public void onShowCustomerSummerayList(ArrayList<OrderItem> orderItems) {
        // An empty list returns before anything changes, so the badge keeps its previous count.
        if(orderItems.size() == 0){
            return;
        }
        // The old list is emptied, then the field points at the incoming list.
        mOrders.clear();
        mOrders = orderItems;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(AppConfig.isCustomMode()){
                    // The badge lives in the host activity's layout, not in this fragment's view,
                    // so it is looked up through getActivity().
                    TextView count = (TextView) getActivity().findViewById(R.id.tab_ordercount);
                    if (mOrders.size() > 0) {
                        count.setVisibility(View.VISIBLE);
                        count.setText("" + mOrders.size());
                    }else{
                        count.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
    @Override
    public void onShowWorkerSummerayList(final Home.WorkerSummaryOrders workerSummaryOrders) {
        // The balance is updated only when worker info is present; otherwise the last shown amount
        // remains.
        if(workerSummaryOrders.worker_info!=null){
            moneyTextView.setText(""+workerSummaryOrders.worker_info.balance);
        }

        // The counts are captured as finals so the click listeners below can branch on them later.
        final int frepairingNum = workerSummaryOrders.working_orders.size();
        final int funconfirmNum = workerSummaryOrders.dispatched_orders.size();
        // One working order opens its detail page directly, while two or more open the full list;
        // for example, 3 orders show "(3)" and a tap opens my order list.
        if(frepairingNum>0){
            repairingOrderNumView.setText("("+frepairingNum+")");
            final OrderItem rpItem = workerSummaryOrders.working_orders.get(0);
            repairingOrderView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(frepairingNum==1){
                        mHomePresenter.gotoOrderDetail(rpItem);
                    }else{
                        mHomePresenter.gotoMyOrderList();
                    }
                }
            });
        }else{
            // With no working orders the count text is cleared and the listener removed, so
            // tapping the row does nothing.
            repairingOrderNumView.setText("");
            repairingOrderView.setOnClickListener(null);
        }
        if(funconfirmNum>0){
            unconfirmOrderNumView.setText("("+funconfirmNum+")");
            // As with working orders, one dispatched order opens its detail, and more open the
            // unconfirmed order list.
            final OrderItem ufItem = workerSummaryOrders.dispatched_orders.get(0);
            unconfirmOrderView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(funconfirmNum ==1){
                        mHomePresenter.gotoOrderDetail(ufItem);
                    }else{
                        mHomePresenter.gotoUncomfirmOrderList();
                    }
                }
            });
        }else{
            unconfirmOrderNumView.setText("");
            unconfirmOrderView.setOnClickListener(null);
        }
        // Missing worker info is treated as not on work.
        if(workerSummaryOrders.worker_info!=null && workerSummaryOrders.worker_info.is_on_work){
            beginRecvTips.setVisibility(View.VISIBLE);
            beginRecvTips.setText(R.string.receiving);
            beginReceiveButton.setText(R.string.stop_receiving);
            // Syncing the presenter's flag with the server state decides whether the next button
            // press asks to stop or starts receiving.
            mHomePresenter.setReceviceState(true);
        }else{
            beginRecvTips.setVisibility(View.VISIBLE);
            beginRecvTips.setText(R.string.no_receiving);
            beginReceiveButton.setText(R.string.begin_receiving);
            mHomePresenter.setReceviceState(false);
        }
        // In customer mode the activity badge shows the working order count, or is hidden when
        // that count is zero.
        if(AppConfig.isCustomMode()){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    TextView count = (TextView) getActivity().findViewById(R.id.tab_ordercount);
                    if (frepairingNum > 0) {
                        count.setVisibility(View.VISIBLE);
                        count.setText(""+frepairingNum);
                    }else{
                        count.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // The refresh indicator is stopped by onLoaded once the activity list answers. The
        // summary reload does not stop it.
        mHomePresenter.getActivityList();
        mHomePresenter.getSummary();
        // The log call runs after both requests have been issued.
        Log.e("devtag", "refresh");

    }

    /**
     * Never called while load-more is disabled in onCreateView.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Stops both the refresh and load-more indicators and stamps the current time as the last
     * refresh.
     */
    private void onLoaded() {
        mScrollView.stopRefresh();
        mScrollView.stopLoadMore();
        mScrollView.setRefreshTime(getTime());
    }

    // -----------------------------
    // Event

    @Subscribe
    public void onEvent(EOrder.EStateChangedEvent event) {
        // Any order state change reloads the summary so the counts and badge stay current.
        mHomePresenter.getSummary();

    }
    @Subscribe
    public void onEvent(EOrder.ENewOrderEvent event) {
        // A new order likewise reloads the summary counts.
        mHomePresenter.getSummary();
    }
    @Subscribe
    public void onEvent(Login.LoginStateEvent event) {
         // Only a successful login reloads the summary; a failed login event is ignored.
         if(event.jsonResult.result==ErrorCode.SUCESS){
             mHomePresenter.getSummary();
         }
    }
    /**
     * Click handler for the appointment buttons, each bound to one service type at construction.
     */
    private class MyListener implements OnClickListener {
        private int servertype;
        public MyListener(int serverType){
            servertype = serverType;
        }

        @Override
        public void onClick(View view) {
            // Logged-in users go straight to order submission for this service type.
            if (LoginManager.getInstance().isLogin()) { // 用户已登录
                mHomePresenter.gotoSubmitOrder(servertype);
            }else{
                // Users who are not logged in go to the login fragment, with the submit-order
                // fragment as the next page and the service type as its context.
                ViewAction.SwitchFragmentEvent event = new ViewAction.SwitchFragmentEvent(FragmentId.ELoginFragment, servertype);
                event.nextFragId = FragmentId.ESubmitOrderFragment;
                EventBus.getDefault().post(event);
            }
        }
    }
}
