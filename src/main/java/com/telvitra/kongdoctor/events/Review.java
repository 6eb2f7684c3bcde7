/*
 * Carries a review submission of order number, integer rating and text, with a response holding
 * only the JsonResult.
 */
package com.telvitra.kongdoctor.events;

import com.telvitra.kongdoctor.bean.JsonResult;

public class Review {

	public static class ESubmitReview {
		public ESubmitReview(String orderNumber, int rating, String review) {
			mRating = rating;
			mReview = review;
			mOrderNumber = orderNumber;
		}
		public String mOrderNumber;
		public int mRating;
		public String mReview;
	}
	public static class ESubReviewResp {
		public JsonResult jsonResult;
	}
}
