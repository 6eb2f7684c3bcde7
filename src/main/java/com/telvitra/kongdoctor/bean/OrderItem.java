/*
 * Models one service order as public fields and derives display values from them. statusToStr and
 * getStateColor both switch on state against Constants.OrderState, so a new state has to be added
 * to both. statusToStr and isOrderClosed also read AppConfig.isCustomMode(), so the customer and
 * worker sides can get different results for the same order. timeToStr formats input_time, and
 * getTotal_fee recomputes the total from the diagnosis items instead of reading total_fee.
 */
package com.telvitra.kongdoctor.bean;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderItem {
	public String number;
    public ArrayList<Diagnose.Item> diagnosis;//类似这样的格式[{title: '小保养', fee: 235.5}]
	public Long input_time;
	public String air_model;
	public String air_brand;
	public int service_type;
	public String issue_desc;
	public String address_to;
	public float total_fee;

	public String address;
	public String loc_longitude;
	public String loc_latitude;

	public ProfileInfo worker_profile;
	public ProfileInfo customer_profile;

	public ReviewItem review;

	public int state;
    public String worker;
    public String customer;

	public String statusToStr(){
		// Starts empty, so a state no case matches comes back as an empty string.
		String str="";
		switch (state){
			case Constants.OrderState.Creation:
				str="待派单";
				break;
			case Constants.OrderState.Dispatched:
				// Dispatched is the only state whose label depends on the mode; every other case
				// ignores AppConfig.
				if(AppConfig.isCustomMode())
					str="已派单";
				else
					str="待接单";
				break;
			case Constants.OrderState.Worker_Confirm_Dispatch:
				str="已接单";
				break;
			case Constants.OrderState.Estimated:
				str="待支付";
				break;
			case Constants.OrderState.Paid:
				str="已支付";
				break;
			case Constants.OrderState.Job_Working:
				str="正在工作";
				break;
			case Constants.OrderState.Job_Finish:
				str="工作完成";
				break;
			case Constants.OrderState.Reviewed:
				str="已评价";
				break;
			case Constants.OrderState.Close:
				str="已结单";
				break;

		}
		return str;
	}
	public int getStateColor(){
		// This default is returned for any state not listed. Creation, Dispatched and
		// Worker_Confirm_Dispatch share one value, and Paid, Job_Working and Job_Finish share
		// another.
		int strColor=0xff030303;
		switch (state){
			case Constants.OrderState.Creation:
				strColor=0xfff3a368;
				break;
			case Constants.OrderState.Dispatched:
				strColor=0xfff3a368;
				break;
			case Constants.OrderState.Worker_Confirm_Dispatch:
				strColor=0xfff3a368;
				break;
			case Constants.OrderState.Estimated:
				strColor=0xffF05A5A;
				break;
			case Constants.OrderState.Paid:
				strColor= 0xff45a2e8;
				break;
			case Constants.OrderState.Job_Working:
				strColor= 0xff45a2e8;
				break;
			case Constants.OrderState.Job_Finish:
				strColor=0xff45a2e8;
				break;
			case Constants.OrderState.Reviewed:
				strColor=0xff7bce8c;
				break;
			case Constants.OrderState.Close:
				strColor= 0xffb6b6b6;
				break;

		}
		return strColor;
	}

    public String timeToStr(){
		String pattern="yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // input_time is in seconds and Date expects milliseconds, so 86400 becomes 86400000, one
        // day after the epoch; a null input_time fails on unboxing.
        String date_text = sdf.format(new Date(input_time*1000));
		return date_text;
	}

    public float getTotal_fee() {
        // Sums the fees of the diagnosis items, so 235.5 and 20 give 255.5; diagnosis must not be
        // null, and an empty list gives 0.
        float total=0;
        for(Diagnose.Item d:diagnosis)
            total+=d.fee;
        return total;
    }

    public boolean isOrderClosed() {
	    // Uses the numeric order of the OrderState constants: the customer side counts Reviewed or
	    // later as closed, the worker side Job_Finish or later.
	    if(AppConfig.isCustomMode())
            return state>=Constants.OrderState.Reviewed;
        else
            return state>=Constants.OrderState.Job_Finish;
    }
}
