/*
 * Home tab container. On its first inflation it puts HomeFragment into its content area. After
 * that it swaps the child page whenever a SwitchFragmentEvent arrives on EventBus while
 * App.currentTab is 0. Each event's fragId chooses the page, its context becomes the page's
 * arguments, and pushstack decides whether Back returns to the previous page. The fragment listens
 * on the bus from onAttach until onDetach. getInstance shares one instance, which onDestroy
 * clears.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvitra.kongdoctor.App;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.fragments.customer.SubmitOrderFragment;
import com.telvitra.kongdoctor.fragments.worker.WorkerSalaryFragment;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class TabHomeFragment  extends Fragment {

	/**
	 * Shared instance handed out by getInstance. It is reset to null in onDestroy.
	 */
	private static TabHomeFragment homeFragment = null;

	public TabHomeFragment() {
	}

	public synchronized static TabHomeFragment getInstance() {
		if (homeFragment == null) {
			homeFragment = new TabHomeFragment();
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
			// Runs only on the first inflation, so a cached view keeps whatever child page was
			// last shown.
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
		HomeFragment homeFragment = HomeFragment.getInstance();
		transaction.replace(R.id.id_tab_content, homeFragment);
		transaction.commit();
	}

	@Subscribe
	public void onEvent(ViewAction.SwitchFragmentEvent switchFragmentEvent) {
		// Every tab container receives the same events, and each checks its own tab index (this
		// one 0, the My tab 2), so only the current tab switches pages.
		if (App.currentTab != 0)
			return;

		Fragment frag = null;
		switch (switchFragmentEvent.fragId) {
			case EHomeFragment:
				// HomeFragment comes from its shared instance, while every other page here is
				// created fresh for each switch.
				frag = HomeFragment.getInstance();
				break;
			case EWebFragment:
				frag = new WebFragment();
				// The type of context depends on fragId: a Bundle for web, the next page's context
				// for login, an Integer server type for submit order, a String order number for
				// detail. A different type throws ClassCastException.
				if (switchFragmentEvent.context!=null)
					frag.setArguments((Bundle)switchFragmentEvent.context);
				break;
			case ELoginFragment:
				LoginFragment loginFragment = new LoginFragment();
				// The login page is given the target page and its context to show after login.
				loginFragment.setNextFrag(switchFragmentEvent.nextFragId, switchFragmentEvent.context);
				frag = loginFragment;
				break;
			case ESubmitOrderFragment:
				frag = new SubmitOrderFragment();
				if (switchFragmentEvent.context != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("server_type", (Integer) switchFragmentEvent.context);
					frag.setArguments(bundle);
				}
				break;
			case EOrderListFragment:
				frag = new OrderListFragment();
				break;
			case EWorkerSalaryFragment:
				frag = new WorkerSalaryFragment();
				break;
			case EDispatchedOrderFragment:
				frag = new DispatchedOrderFragment();
				break;
			case EUserProfileFragment:
				frag = new UserProfileFragment();
				break;
			case EOrderDetailFragment:
				frag = new OrderDetailFragment();
				Bundle bundle = new Bundle();
				// The order detail page receives the order number under the key number.
				bundle.putString("number", (String)switchFragmentEvent.context);
				frag.setArguments(bundle);
				break;
		}

		// A fragId not listed above leaves frag null, and the event then changes nothing.
		if (frag != null) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.id_tab_content, frag);
			// Without pushstack, the replaced page is dropped and Back does not return to it.
			if (switchFragmentEvent.pushstack)
				transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}
}
