/*
 * Discovery tab container that hosts a single WebFragment loading a news list page from the
 * server. The URL depends on AppConfig's custom mode. getInstance lazily creates one shared
 * instance, and onDestroy clears it so the next call builds a new one. The view is inflated once,
 * and the child page is added only on that first inflation.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.ServerConstants;

public class TabDiscoveryFragment extends Fragment {

	private static TabDiscoveryFragment homeFragment = null;

	public TabDiscoveryFragment() {
	}

	public synchronized static TabDiscoveryFragment getInstance() {
		if (homeFragment == null) {
			homeFragment = new TabDiscoveryFragment();
		}
		return homeFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;

		if (fragview != null) {
			v = fragview;
		}
		else {
			v = inflater.inflate(R.layout.tab_fragment_main, container, false);
			fragview = v;
			// The child page is added only when the view is first built, so reusing the cached
			// view does not replace it again.
			setDefaultFragment();
		}
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		homeFragment = null;
	}

	private View fragview;

	private void setDefaultFragment()
	{
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		WebFragment fragment = WebFragment.getInstance();
		Bundle bundle = new Bundle();
		// Custom mode loads the list ending in /1/, and any other mode loads the one ending in
		// /2/.
		if (AppConfig.isCustomMode())
			bundle.putString(WebFragment.KEY_URL, ServerConstants.SERVER_URL + "/n/news/list/all/1/");
		else
			bundle.putString(WebFragment.KEY_URL, ServerConstants.SERVER_URL + "/n/news/list/all/2/");
		fragment.setArguments(bundle);
		transaction.replace(R.id.id_tab_content, fragment);
		transaction.commit();
	}
}
