/*
 * Sends a review for an order over the event bus and turns the reply into a view callback or an
 * error toast. init must run before submitReview so the reply event reaches onEvent, and release
 * unregisters it.
 */
package com.telvitra.kongdoctor.presenter;

import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.Review;
import com.telvitra.kongdoctor.events.ViewAction;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class ReviewPresenter extends BasePresenter {
	public interface IReviewView {
		void onReviewSubmited();
	}
	
	private IReviewView mReviewView;

    public void init(){
    	EventBus.getDefault().register(this);
    }
    
    public void release(){
    	EventBus.getDefault().unregister(this);
    }
    
    public ReviewPresenter(IReviewView view){
    	mReviewView = view;
    }
    
    public ReviewPresenter() {
	}
    
    public void submitReview(String orderCode, int score, String review){
    	EventBus.getDefault().post(new Review.ESubmitReview(orderCode, score, review));
    }
    
    @Subscribe
    public void onEvent(Review.ESubReviewResp resp) {
    	// On success, an order state change is posted before the view is told; the view callback
    	// needs the constructor that takes a view.
    	if(resp.jsonResult.result == ErrorCode.SUCESS){
    		EventBus.getDefault().post(new EOrder.EStateChangedEvent());
    		mReviewView.onReviewSubmited();
    	}
    	else{
    		EventBus.getDefault().post(new ViewAction.ShowErrorToast(resp.jsonResult.msg));
    	}
    }
}
