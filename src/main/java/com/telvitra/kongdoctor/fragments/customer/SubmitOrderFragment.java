/*
 * Collects a service order (brand, model, issue type, address and destination address) and hands
 * it to OrderPresenter.submitOrder. The service type comes from the KEY_SERVER_TYPE argument and
 * decides which extra section is shown and which checks submitOrder runs. Brand, model and issue
 * are each chosen in a separate activity, which returns a display name and a code through
 * onActivityResult. submitOrder checks the codes, not the displayed text. The presenter is created
 * in onCreateView, initialised on each resume and released on each pause.
 */
package com.telvitra.kongdoctor.fragments.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitra.kongdoctor.AirBrandSelectActivity;
import com.telvitra.kongdoctor.AirModelSelectActivity;
import com.telvitra.kongdoctor.Constants;
import com.telvitra.kongdoctor.IssueSelectActivity;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.fragments.BaseFragment;
import com.telvitra.kongdoctor.presenter.OrderPresenter;
import com.telvitra.kongdoctor.utils.LocationUtil;

public class SubmitOrderFragment extends BaseFragment {

	/**
	 * Request codes that onActivityResult uses to tell which selection screen returned.
	 */
	private static final int Air_Brand_Select_Key = 1;
	private static final int Air_Model_Select_Key = 2;
	private static final int AirIssue_Select_Key = 3;
	private OrderPresenter mOrderPresenter;
	/**
	 * Stays unknown when no arguments are given, so neither extra layout shows and neither
	 * type-specific check in submitOrder applies.
	 */
	private int mServerType = Constants.ServerType.ServiceTypeUnknown;
	public static final String KEY_SERVER_TYPE = "server_type";	
	
	private TextView mAirBrand;
	private TextView mAirModel;
	private TextView mAirIssue;
	/**
	 * Null until the matching selection returns. submitOrder tests these codes rather than the
	 * TextView text.
	 */
	private String mIssueCode;
	private String mBrandCode;
	private String mModelCode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.suborder_fragment, container, false);
		mOrderPresenter = new OrderPresenter();
		setTitle(view, R.string.submit_appoint);		
		
		// The arguments must be read before the visibility checks below, which depend on
		// mServerType.
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			mServerType = bundle.getInt(KEY_SERVER_TYPE, Constants.ServerType.ServiceTypeUnknown);
		}
		
		mAirBrand = (TextView)view.findViewById(R.id.air_brand);
		mAirIssue = (TextView)view.findViewById(R.id.air_issue);
		mAirModel = (TextView)view.findViewById(R.id.air_model);
		
		view.findViewById(R.id.bt_submitOrder).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				submitOrder();
			}
		});
		
		view.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back navigation is left to the presenter.
				mOrderPresenter.doback();			
			}
		});
		
		view.findViewById(R.id.kongtiao_brand_layout).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AirBrandSelectActivity.class);
				startActivityForResult(intent, Air_Brand_Select_Key);
			}			
		});
		
		view.findViewById(R.id.kongtiao_model_layout).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AirModelSelectActivity.class);
				startActivityForResult(intent, Air_Model_Select_Key);
			}			
		});
		
		view.findViewById(R.id.airissue_type_layout).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), IssueSelectActivity.class);
				startActivityForResult(intent, AirIssue_Select_Key);
			}			
		});
		
		// server type 2 needs a destination address, type 4 an issue type
		if(mServerType == Constants.ServerType.ServiceTypeMoving){
			view.findViewById(R.id.to_addr_layout).setVisibility(View.VISIBLE);
		}
		else if(mServerType == Constants.ServerType.ServiceTypeRepair){
			view.findViewById(R.id.airissue_type_layout).setVisibility(View.VISIBLE);
		}
	
		// Pre-fills the start address from the current location only when both the location and
		// its address string exist. The user can still edit it.
		if (LocationUtil.getInstance(getActivity()).getLocation() != null && LocationUtil.getInstance(getActivity()).getLocation().getAddrStr() != null)
		{
			((EditText)view.findViewById(R.id.ed_addr)).setText(LocationUtil.getInstance(getActivity()).getLocation().getAddrStr());
		}
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == Air_Brand_Select_Key) {
				// On RESULT_OK each screen returns its display name plus a CODE extra; the name
				// goes to the TextView and the code to its field.
				mAirBrand.setText(data.getStringExtra("BRAND"));
				mBrandCode = data.getStringExtra("CODE");				
				}
			else if (requestCode == Air_Model_Select_Key) {
				mAirModel.setText(data.getStringExtra("MODEL"));
				mModelCode = data.getStringExtra("CODE");
				}	
			else if (requestCode == AirIssue_Select_Key) {
				mAirIssue.setText(data.getStringExtra("ISSUE"));
				mIssueCode = data.getStringExtra("CODE");
				}
			}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Initialised on every resume and released on every pause, so the presenter is active only
		// while the fragment is in the foreground.
		mOrderPresenter.init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mOrderPresenter.release();
	}
	
    private void  submitOrder() {
        // Checks run in order: brand, model, issue (repair only) and destination (moving only).
        // The first one that fails shows a dialog and stops the submit.
        if (mBrandCode == null) {        	
        	showDialog("提示", "请选择空调品牌！");
        	return;
        }
        if (mModelCode == null) {
        	showDialog("提示", "请选择空调机型！");
        	return;
        }
        if (mIssueCode == null && mServerType == Constants.ServerType.ServiceTypeRepair) {
        	showDialog("提示", "请选择空调故障类型！");
        	return;
        }
        
        String toaddr = ((EditText)this.getView().findViewById(R.id.ed_to_addr)).getText().toString();
        // For service types other than moving, an empty destination is still sent as an empty
        // string.
        if (toaddr == null || toaddr.length() == 0) {        	
            if (mServerType == Constants.ServerType.ServiceTypeMoving) {
            	showDialog("提示", "请输入移机目的地址！");
            	return;        	
            }
        }
        
        String addr = ((EditText)this.getView().findViewById(R.id.ed_addr)).getText().toString();
        String airBrand = mAirBrand.getText().toString();
        // The issue text is read for every service type; outside repair it is whatever the
        // TextView currently holds.
        String airIssue = mAirIssue.getText().toString();
        String airModel = mAirModel.getText().toString();
        
        // When there is no location, 0 and 0 are sent as the coordinates.
        double loc_latitude = 0;
        double loc_longitude = 0;
		if (LocationUtil.getInstance(getActivity()).getLocation() != null) {
			loc_latitude = LocationUtil.getInstance(getActivity()).getLocation().getLatitude();
			loc_longitude = LocationUtil.getInstance(getActivity()).getLocation().getLongitude();
		}
        
		// Each display name is sent next to its code; mIssueCode can still be null for service
		// types other than repair.
		mOrderPresenter.submitOrder(mServerType, airBrand, mBrandCode, airModel, mModelCode, addr, toaddr, airIssue, mIssueCode, loc_latitude, loc_longitude);
	}
    
	/**
	 * A one-button dialog whose button only dismisses it. submitOrder returns right after calling
	 * this, so nothing is submitted.
	 */
	protected void showDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
