/*
 * Lets the user rate and review an order, or shows an earlier review read-only. The order number,
 * rate and text come from the launching intent's extras. Submission goes through ReviewPresenter,
 * which is initialised in onResume and released in onPause, and which calls onReviewSubmited to
 * close the screen.
 */
package com.telvitra.kongdoctor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvitra.kongdoctor.presenter.ReviewPresenter;
import com.telvitra.kongdoctor.presenter.ReviewPresenter.IReviewView;
import com.telvitra.kongdoctor.utils.DialogUtil;

public class ReviewActivity extends Activity implements IReviewView {
	public static final String ORDER_NUMBER = "order_number";
	public static final String ORDER_REVIEW_RATE = "rate";
	public static final String ORDER_REVIEW_CONTENT = "content";
	
	private ReviewPresenter mPresenter;
	private int rate;
	private String content;
	private String mOrderNumber;
	private EditText mEditText;
	private RatingBar mRatingBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_fragment);
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			mOrderNumber = bundle.getString(ORDER_NUMBER);
			// -1 marks a missing rate, so a rate of 0 still counts as an earlier review in the
			// read-only check below.
			rate = bundle.getInt(ORDER_REVIEW_RATE,-1);
			content = bundle.getString(ORDER_REVIEW_CONTENT,null);
		}
		mPresenter = new ReviewPresenter(this);
		
		View view=this.findViewById(R.id.tv_title);
        if(view != null){
        	TextView tv = (TextView) view;
        	tv.setText("服务评价");
        }
        
        findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mRatingBar = ((RatingBar)findViewById(R.id.ratingbar));
		// Whole-star steps, so the int cast at submit time loses nothing; e.g. a rating of 3.0 is
		// sent as 3.
		mRatingBar.setStepSize(1);
		mEditText = ((EditText)findViewById(R.id.et_review));
		((Button)findViewById(R.id.btn_submit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an exactly empty text is rejected; whitespace alone still goes to the
				// presenter.
				if("".equals(mEditText.getText().toString())){
					DialogUtil.showDialog(ReviewActivity.this, "提示", "评价内容不能为空！");
				}else{
					mPresenter.submitReview(mOrderNumber, (int)mRatingBar.getRating(), mEditText.getText().toString());
				}
			}
		});
		
		// Read-only only when both text and a rate of 0 or more arrived; without an extras bundle
		// content stays null and rate 0, so the form stays editable.
		if(content!=null&&rate>=0){
			findViewById(R.id.btn_submit).setVisibility(View.GONE);
			mEditText.setEnabled(false);
			mEditText.setText(content);
			mRatingBar.setEnabled(false);
			mRatingBar.setRating(rate);
		}
	}
	
    @Override
	public void onResume() {
		super.onResume();
		mPresenter.init();
	}

	@Override
	public void onPause() {
		super.onPause();
		mPresenter.release();
	}


	@Override
	public void onReviewSubmited() {
		onBackPressed();
	}

}
