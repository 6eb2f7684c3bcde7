/*
 * Shows dispatched orders in a pull-to-refresh list and leaves loading to a
 * DispatchedOrderPresenter, which calls back through onDataLoadSuccess. onCreate registers with
 * the EventBus, builds the presenter and requests the first load before any view exists;
 * onCreateView inflates the layout once and reuses it afterwards. A pull refresh or an
 * EStateChangedEvent asks the presenter for the list again, and each result replaces the adapter's
 * data, re-sets the adapter and stops the refresh indicator. A back click posts a fragment switch
 * event, and an item click goes to the presenter's gotoDetail.
 */
package com.telvitra.kongdoctor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.adapters.CommonAdapter;
import com.telvitra.kongdoctor.adapters.ViewHolder;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.presenter.DispatchedOrderPresenter;
import com.telvitra.kongdoctor.utils.Util;
import com.telrara.pulltorefresh.widget.XListView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DispatchedOrderFragment extends BaseFragment implements DispatchedOrderPresenter.IOrderListView, XListView.IXListViewListener{
	
	private View fragView;
	private List<OrderItem> mOrders = new ArrayList<OrderItem>();
	private XListView mListView;
	private CommonAdapter<OrderItem> mAdapter;
	private DispatchedOrderPresenter mOrderListPresenter;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the view inflated earlier, so listeners and the adapter are set up only once for
		// this fragment instance.
		if(fragView != null) {
			return fragView;
		}
		fragView = inflater.inflate(R.layout.dispatched_order_fragment, container, false);
		setTitle(fragView, R.string.unconfirm_order);
		mListView = (XListView) fragView.findViewById(R.id.lv_myorderlist);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setAutoLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setRefreshTime(getTime());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one to skip a row ahead of the data, so clicked position 1 maps to
				// mOrders index 0.
				OrderItem orderItem = mOrders.get(position -1);
				mOrderListPresenter.gotoDetail(orderItem);
			}
		});
		fragView.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EBack));
			}
		});
		// The adapter is built here but attached only in onDataLoadSuccess, so the list shows no
		// rows until the first result arrives.
		mAdapter = new CommonAdapter<OrderItem>(getActivity(), mOrders,
				R.layout.item_single_listview) {

			@Override
			public void convert(ViewHolder helper, OrderItem item) {
				String serverTypeName = Util.getServerTypeName(item.service_type);
				// The title joins brand and service type name with no separator, and the fee
				// becomes text by string concatenation.
				helper.setText(R.id.id_title, item.air_brand+serverTypeName)
						.setText(R.id.id_ordernum, item.number)
						.setText(R.id.id_time, item.timeToStr())
						.setText(R.id.id_fee, item.total_fee+"")
						.setText(R.id.id_status, item.statusToStr());
				// The status colour comes from the order itself and is applied after the text.
				TextView tv = (TextView) helper.getView(R.id.id_status);
				tv.setTextColor(item.getStateColor());
			}

		};
		return fragView;
	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and unregistered in onDestroy, so state change events reach this
		// fragment for its whole life, not just while its view exists.
		EventBus.getDefault().register(this);
		mOrderListPresenter = new DispatchedOrderPresenter(this);
		mOrderListPresenter.init();
		// The first load starts here, before onCreateView has run.
		mOrderListPresenter.requestOrderList();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mOrderListPresenter.release();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onDataLoadSuccess(List<OrderItem> orderList) {
		// The new list replaces the old one rather than merging with it. Both the adapter and the
		// click handler then index this same list.
		mOrders = orderList;
		mAdapter.mDatas = mOrders;
		// Setting the adapter again makes the list redraw from the new data.
		mListView.setAdapter(mAdapter);
		onLoad();
	}
	
	@Override
	public void onRefresh() {
		mOrderListPresenter.requestOrderList();
	}

	/**
	 * Left empty because load-more is turned off in onCreateView.
	 */
	@Override
	public void onLoadMore() {
		
	}
	
	/**
	 * Ends both the refresh and load-more indicators and updates the shown refresh time.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getTime());
	}
	
	private String getTime() {
        // Month-day and 24-hour time with no year or seconds, in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA);
        return format.format(new Date());
	}
	

	
	@Subscribe
	public void onEvent(EOrder.EStateChangedEvent event) {
		mOrderListPresenter.requestOrderList();
	}

}
