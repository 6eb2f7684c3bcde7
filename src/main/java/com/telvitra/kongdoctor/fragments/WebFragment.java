/*
 * Shows a web page inside the app: onCreateView reads the title and address from the fragment's
 * arguments, sets up the WebView and loads the page. Back posts a return event and refresh reloads
 * the page. With no arguments the layout's title stays and nothing is loaded.
 */
package com.telvitra.kongdoctor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.events.ViewAction;

import de.greenrobot.event.EventBus;

/**
 * Shows the page at KEY_URL under the title KEY_TITLE; links open in the same view.
 */
public class WebFragment extends BaseFragment {
	public static final String KEY_URL = "url";
	public static final String KEY_TITLE = "title";

	private WebView mWebView;

	public static WebFragment getInstance() {
		return new WebFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_fragment, container, false);
		Bundle args = getArguments();
		String title = args != null ? args.getString(KEY_TITLE) : null;
		if (title != null) {
			setTitle(view, title);
		}
		view.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EBack));
			}
		});
		view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mWebView is assigned further down in onCreateView, before any click can reach
				// this.
				mWebView.reload();
			}
		});
		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links in this view instead of handing them to a
		// browser.
		mWebView.setWebViewClient(new WebViewClient());
		if (args != null && args.getString(KEY_URL) != null) {
			mWebView.loadUrl(args.getString(KEY_URL));
		}
		return view;
	}
}
