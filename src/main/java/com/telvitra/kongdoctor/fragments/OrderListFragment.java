/*
 * Shows the user's orders in a pull-to-refresh list, with a two-segment control that switches
 * between open orders and closed orders. The presenter is created in onCreate and fetches the
 * list. Its callback onDataLoadSuccess sorts the items into two lists, each backing its own
 * adapter, then posts work that attaches the adapter for the current segment and stops the refresh
 * indicator. Pulling down and order-state-change events both request the list again. Tapping a row
 * passes that order to the presenter's gotoDetail.
 */
package com.telvitra.kongdoctor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.adapters.CommonAdapter;
import com.telvitra.kongdoctor.adapters.ViewHolder;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.presenter.OrderListPresenter;
import com.telvitra.kongdoctor.utils.SegmentControl;
import com.telvitra.kongdoctor.utils.Util;
import com.telrara.pulltorefresh.widget.XListView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderListFragment extends BaseFragment
		implements OrderListPresenter.IOrderListView, XListView.IXListViewListener {

	/**
	 * Inflated view kept for the fragment's lifetime, so later onCreateView calls return the same
	 * view instead of building a new one.
	 */
	private View fragView;
	private XListView mListView;
	private CommonAdapter<OrderItem> mAdapter;
	private CommonAdapter<OrderItem> mAdapterFinished;
	/**
	 * These two lists are the same objects the adapters hold as mDatas, so clearing and refilling
	 * them changes what each adapter shows.
	 */
	private List<OrderItem> mProcessingOrders = new ArrayList<>();
	private List<OrderItem> mFinishedOrders = new ArrayList<>();
	private OrderListPresenter mOrderListPresenter;
	private SegmentControl mSegment;

	/**
	 * Selected segment: 0 shows open orders through mAdapter, 1 shows closed orders through
	 * mAdapterFinished. Both the click handler and the post-load rebind read it.
	 */
	private int mMode = 0;
	private boolean mIsSlideMenuInvoke = false;

	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		// Returning the cached view keeps the list, its adapters and the segment selection when
		// the fragment is shown again.
		if (fragView != null) {
			return fragView;
		}
		
		View v = inflater.inflate(R.layout.orderlist_fragment,
				container, false);

		fragView = v;
		
		if (AppConfig.isCustomMode())
			setTitle(v, R.string.myorderlist);
		else
			setTitle(v, R.string.myrepairlist);

		mListView = (XListView)v.findViewById(R.id.lv_myorderlist);
		mListView.setPullRefreshEnable(true);
		// Paging is turned off because one request returns the whole list, so onLoadMore has
		// nothing to do.
		mListView.setPullLoadEnable(false);
		mListView.setAutoLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setRefreshTime(getTime());

		mSegment = (SegmentControl)v.findViewById(R.id.segment_control);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OrderItem orderItem;
				if (mMode == 0) {
					// The row id is used as an index into the list of the adapter that matches
					// mMode.
					orderItem = mAdapter.mDatas.get((int) id);
					mOrderListPresenter.gotoDetail(orderItem);
				} else {
					orderItem = mAdapterFinished.mDatas.get((int) id);
					mOrderListPresenter.gotoDetail(orderItem);
				}
			}
		});

		View backView = v.findViewById(R.id.bt_back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EBack));
			}
		});

		mAdapter = new CommonAdapter<OrderItem>(getActivity(), mProcessingOrders, R.layout.item_single_listview) {
			@Override
			public void convert(ViewHolder holder, OrderItem orderItem) {
				String serverTypeName = Util.getServerTypeName(orderItem.service_type);
				// The title joins the brand and the service type name, and the fee is shown with
				// two decimals. For example, a total_fee of 88.5 is displayed as 88.50.
				holder.setText(R.id.id_title, orderItem.air_brand + serverTypeName)
						.setText(R.id.id_ordernum, orderItem.number)
						.setText(R.id.id_time, orderItem.timeToStr())
						.setText(R.id.id_fee, String.format("%.2f", Float.valueOf(orderItem.total_fee)))
						.setText(R.id.id_status, orderItem.statusToStr());
				TextView statusText = holder.getView(R.id.id_status);
				statusText.setTextColor(orderItem.getStateColor());
			}
		};
		mAdapterFinished = new CommonAdapter<OrderItem>(getActivity(), mFinishedOrders, R.layout.item_single_listview) {
			@Override
			public void convert(ViewHolder holder, OrderItem orderItem) {
				String serverTypeName = Util.getServerTypeName(orderItem.service_type);
				holder.setText(R.id.id_title, orderItem.air_brand + serverTypeName)
						.setText(R.id.id_ordernum, orderItem.number)
						.setText(R.id.id_time, orderItem.timeToStr())
						.setText(R.id.id_fee, String.format("%.2f", Float.valueOf(orderItem.total_fee)))
						.setText(R.id.id_status, orderItem.statusToStr());
				TextView statusText = holder.getView(R.id.id_status);
				statusText.setTextColor(orderItem.getStateColor());
			}
		};
		// Points each adapter at its shared list and asks for a redraw, though neither adapter is
		// attached to the list view until a segment is picked or data arrives.
		mAdapter.mDatas = mProcessingOrders;
		mAdapter.notifyDataSetChanged();
		mAdapterFinished.mDatas = mFinishedOrders;
		mAdapterFinished.notifyDataSetChanged();

		mSegment.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
			@Override
			public void onSegmentControlClick(int index) {
				switch (index) {
					case 0:
						mMode = 0;
						mListView.setAdapter(mAdapter);
						break;
					case 1:
						mMode = 1;
						mListView.setAdapter(mAdapterFinished);
						break;
				}
				// After swapping adapters, the list view is asked to lay itself out again so the
				// other set of rows appears.
				mListView.requestLayout();
			}
		});
		
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment stays registered from onCreate to onDestroy, so it keeps receiving
		// order-state events while its view is off screen.
		EventBus.getDefault().register(this);
		mOrderListPresenter = new OrderListPresenter(this);
		mOrderListPresenter.init();
		mOrderListPresenter.requestOrderList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		mOrderListPresenter.release();
	}

	@Subscribe
	public void onEvent(EOrder.EStateChangedEvent eStateChangedEvent) {
		// The refresh is posted to the handler created with the fragment, so the list view is
		// touched from that thread and not from the thread that posted the event.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListView.autoRefresh();
				mOrderListPresenter.requestOrderList();
			}
		});
	}

	@Override
	public void onDataLoadSuccess(List<OrderItem> orderItems) {
		// Every load replaces both lists completely. With three items where one is closed, the
		// closed list ends up with 1 item and the open list with 2.
		mFinishedOrders.clear();
		mProcessingOrders.clear();
		for(OrderItem orderItem: orderItems) {
			if (orderItem.isOrderClosed())//已关闭
				mFinishedOrders.add(orderItem);
			else
				mProcessingOrders.add(orderItem);
		}

		mAdapter.mDatas = mProcessingOrders;
		mAdapterFinished.mDatas = mFinishedOrders;

		// The adapter for the current mode is attached again so the list picks up the new
		// contents, and then onLoaded ends the pull-to-refresh state.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (mMode) {
					case 0:
						mListView.setAdapter(mAdapter);
						break;
					case 1:
						mListView.setAdapter(mAdapterFinished);
						break;
				}
				mListView.requestLayout();
				onLoaded();
			}
		});
	}

	@Override
	public void onRefresh() {
		mOrderListPresenter.requestOrderList();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Stops both indicators and stamps the header with the time of this load.
	 */
	private void onLoaded() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getTime());
	}

	private String getTime() {
		// Formats the current time as month-day hour:minute for the pull header.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
		return format.format(new Date());
	}
}
