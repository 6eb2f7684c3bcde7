/*
 * Shows a worker's earnings page: current balance, total earned, an amount derived as withdrawn,
 * and a list of orders. onCreate builds and registers a RevenuePresenter, and onCreateView builds
 * the views once around a pull-to-refresh scroll view whose refresh asks the presenter for data.
 * The reply comes back through showRevenueInfo, which moves onto the Handler's thread, fills the
 * texts and the list, sizes the list to its rows and ends the refresh. Tapping an order asks the
 * presenter to open its detail page, and onDestroy releases the presenter.
 */
package com.telvitra.kongdoctor.fragments.worker;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.adapters.CommonAdapter;
import com.telvitra.kongdoctor.adapters.ViewHolder;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.events.Revenue;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.fragments.BaseFragment;
import com.telvitra.kongdoctor.fragments.FragmentId;
import com.telvitra.kongdoctor.presenter.RevenuePresenter;
import com.telvitra.kongdoctor.utils.Util;
import com.telrara.pulltorefresh.widget.XScrollView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WorkerSalaryFragment extends BaseFragment implements RevenuePresenter.IRevenueView,XScrollView.IXScrollViewListener{

    /**
     * Root view kept across view recreation, so coming back to this fragment reuses the same views
     * and their data instead of inflating again.
     */
    private View fragView;
    private XScrollView mScrollView;
    private ListView mListView;
    private TextView mCurBalance;
    private TextView mWithDraw;
    private TextView mTotalEarn;

    private RevenuePresenter mRevenuePresenter;
    /**
     * Created with the fragment, so it posts to the Looper of the creating thread; showRevenueInfo
     * uses it to apply results there, whatever thread delivers them.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        if(null != fragView){
            return fragView;
        }
        fragView = inflater.inflate(R.layout.salary_fragment, container, false);
        setTitle(fragView, R.string.mymoney);
        mScrollView = (XScrollView)fragView.findViewById(R.id.xscroll_view);
        mScrollView.setPullRefreshEnable(true);
        // Only pull-down refresh is used and loading more is off, which is why onLoadMore does
        // nothing.
        mScrollView.setPullLoadEnable(false);
        mScrollView.setAutoLoadEnable(false);
        mScrollView.setIXScrollViewListener(this);
        mScrollView.setRefreshTime(getTime());
        // Inflated without a parent; setView places it inside the scroll view, and the list and
        // amount fields are looked up afterward from fragView.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.salary_fragment_content,null);
        mScrollView.setView(contentView);

        mListView = (ListView)fragView.findViewById(R.id.orders_list);
        // Hidden until the first data has arrived and been sized; showRevenueInfo makes it
        // visible.
        mListView.setVisibility(View.GONE);

        mCurBalance = (TextView)fragView.findViewById(R.id.tv_curMoney_amount);
        mWithDraw = (TextView)fragView.findViewById(R.id.tv_curMoney_withdraw_amount);
        mTotalEarn = (TextView)fragView.findViewById(R.id.tv_curMoney_total_amount);

        fragView.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EBack));
            }
        });
        // Starts a refresh as soon as the views exist, so the first load needs no pull from the
        // user.
        mScrollView.autoRefresh();
        return fragView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before onCreateView, so the refresh started there already has a
        // registered presenter to call.
        mRevenuePresenter = new RevenuePresenter(this);
        mRevenuePresenter.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the event bus; a revenue reply after this point no longer reaches the
        // fragment.
        mRevenuePresenter.release();
    }

    private String getTime()
    {
        // Month-day and 24-hour time with a fixed locale, so the last-refresh label does not
        // change with device settings.
        SimpleDateFormat dateFormat=new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        return dateFormat.format(new java.util.Date());
    }

    @Override
    public void showRevenueInfo(final Revenue.RevenueInfo revenueInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurBalance.setText(""+revenueInfo.worker_info.balance);
                mTotalEarn.setText(""+revenueInfo.worker_info.total_earn);
                // Withdrawn is not sent separately but derived as total earned minus current
                // balance; for example, 500 earned with 120 left shows 380.
                mWithDraw.setText(""+(revenueInfo.worker_info.total_earn-revenueInfo.worker_info.balance));

                // A new adapter is built on every reply, replacing the old list contents entirely.
                CommonAdapter<OrderItem> adapter = new CommonAdapter<OrderItem>(getActivity(),
                        revenueInfo.orders, R.layout.item_single_listview)
                {
                    @Override
                    public void convert(ViewHolder holder, OrderItem item)
                    {
                        // The title joins the brand with the service type's display name, and the
                        // fee shows two decimals, so 88.5 becomes 88.50.
                        String brandAndType = Util.getServerTypeName(item.service_type);
                        holder.setText(R.id.id_title, item.air_brand + brandAndType)
                                .setText(R.id.id_ordernum, item.number)
                                .setText(R.id.id_time, item.timeToStr())
                                .setText(R.id.id_fee, String.format("%.2f", item.total_fee))
                                .setText(R.id.id_status, item.statusToStr());

                        TextView state = (TextView)holder.getView(R.id.id_status);
                        // The status text color comes from the order itself, so each row's color
                        // follows its state.
                        state.setTextColor(item.getStateColor());
                    }
                };
                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the same orders list the adapter was built from, so it
                        // picks the tapped row's order.
                        OrderItem order = revenueInfo.orders.get(position);
                        mRevenuePresenter.gotoDetail(order);
                    }
                });
                // The list sits inside the scroll view, so its height is set to the sum of all
                // rows; requestLayout then lets the scroll view take the new size.
                measureHeight();
                mScrollView.requestLayout();

                // Closes the refresh indicator and stamps the time once the data is applied.
                onLoaded();
                // Shows the list and resets to the top a moment later, after the requested layout
                // has had a chance to run.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setVisibility(View.VISIBLE);
                        mScrollView.scrollTo(0, 0);
                    }
                }, 10);
            }
        });


    }

    @Override
    public void onRefresh() {
        // Only sends the request; onLoaded runs only from showRevenueInfo, which the presenter
        // calls only on a successful reply.
        mRevenuePresenter.getRevenueInfo();
    }

    @Override
    public void onLoadMore() {
    }
    private void onLoaded() {
        mScrollView.stopRefresh();
        mScrollView.stopLoadMore();
        mScrollView.setRefreshTime(getTime());
    }

    /**
     * Measures every row with an unspecified spec (0 means no limit), sums their heights and adds
     * one divider between each pair; three rows of 60 px with a 2 px divider give 180 + 2*2 = 184.
     * It returns 0 and changes nothing when no adapter is set.
     */
    private int measureHeight() {
        int totalHeight = 0;
        ListAdapter adapter = (ListAdapter)mListView.getAdapter();
        if (adapter == null)
        {
            return 0;
        }
        int len = adapter.getCount();
        for (int i=0; i<len; i++)
        {
            // A fresh view per row, not a recycled one, since only its measured height is needed.
            View item = adapter.getView(i, null, mListView);
            if(null != item)
            {
                item.measure(0, 0);
                totalHeight += item.getMeasuredHeight();
            }
        }
        ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
        if(null == layoutParams)
        {
            // Fallback when the list has no layout params yet; only its height is then used.
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.height = totalHeight + (mListView.getDividerHeight()*Math.max(0, adapter.getCount()-1));
        mListView.setLayoutParams(layoutParams);
        return layoutParams.height;
    }
}
