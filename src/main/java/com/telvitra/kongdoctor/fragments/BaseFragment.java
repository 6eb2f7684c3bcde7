/*
 * Gives fragments helpers that set the text of the tv_title view under a given parent. The text
 * comes from either a string resource id or a plain string, and nothing happens when the parent
 * has no such view.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.telvitra.kongdoctor.R;

public class BaseFragment extends Fragment {

	 public void setTitle(View parentView, int resid) {
		 View view = parentView.findViewById(R.id.tv_title);
		 if(view != null) {
			TextView tv_title = (TextView) view;
			tv_title.setText(resid);
		 }
	 }
	 public void setTitle(View parentView, String title) { 
		 View view = parentView.findViewById(R.id.tv_title);
		 if(view != null) {
			TextView tv_title = (TextView) view;
			tv_title.setText(title);
		 }
	 }
}
