/*
 * "My" tab container. It shows MypageFragment when LoginManager reports a login, and otherwise
 * shows a LoginFragment with its back button disabled that moves on to the my page afterwards.
 * While App.currentTab is 2, it switches child pages on SwitchFragmentEvents in the same way as
 * the home tab, but with its own set of pages. Successful login and logout events rebuild the
 * default page through a handler that onDetach empties.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvitra.kongdoctor.App;
import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.presenter.LoginManager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class TabMyFragment extends Fragment {

	private static TabMyFragment homeFragment = null;

	public TabMyFragment() {
	}

	public synchronized static TabMyFragment getInstance() {
		if (homeFragment == null) {
			homeFragment = new TabMyFragment();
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

	/**
	 * Chooses the page from the login state at the moment of the call, which is why it runs again
	 * after both login and logout.
	 */
	private void setDefaultFragment() {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (LoginManager.getInstance().isLogin()) {
			MypageFragment fragment = MypageFragment.getInstance();
			transaction.replace(R.id.id_tab_content, fragment);
		}
		else {
			LoginFragment fragment = new LoginFragment();
			fragment.disableBack();
			// After login this page goes on to the my page, with no extra context.
			fragment.setNextFrag(FragmentId.EMypageFragment, null);
			transaction.replace(R.id.id_tab_content, fragment);
		}
		transaction.commit();
	}

	@Subscribe
	public void onEvent(ViewAction.SwitchFragmentEvent switchFragmentEvent) {
		if (App.currentTab != 2)
			return;

		Fragment frag = null;
		switch (switchFragmentEvent.fragId) {
			case EOrderListFragment:
				frag = new OrderListFragment();
				break;
			case EUserProfileFragment:
				frag = new UserProfileFragment();
				break;
			case EAppSettingFragment:
				frag = new AppSettingFragment();
				break;
			case EOrderDetailFragment:
				frag = new OrderDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putString("number", (String) switchFragmentEvent.context);
				frag.setArguments(bundle);
				break;
			case ELoginFragment:
				// This login page has no next page set, unlike the one built in
				// setDefaultFragment.
				frag = new LoginFragment();
				break;
			case EMypageFragment:
				// The my page is the shared MypageFragment instance, not a new one.
				frag = MypageFragment.getInstance();
				break;
			case EWebFragment:
				frag = new WebFragment();
				if (switchFragmentEvent.context!=null)
					frag.setArguments((Bundle)switchFragmentEvent.context);
				break;
		}

		if (frag != null) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.id_tab_content, frag);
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
		// A page switch still waiting here would commit on a detached fragment.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Handler shared by both login-state handlers. Its pending work is dropped in onDetach.
	 */
	Handler mHandler = new Handler();

	@Subscribe
	public void onEvent(Login.LoginStateEvent loginStateEvent) {
		// Only a successful result rebuilds the page, and the rebuild runs 100 ms later through
		// the handler.
		if (loginStateEvent.jsonResult.result == ErrorCode.SUCESS) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setDefaultFragment();
				}
			}, 100);
		}
	}

	@Subscribe
	public void onEvent(Login.LoginOutResEvent loginOutResEvent) {
		// Once logged out, the tab shows the login page again, without the pages opened on top.
		if (loginOutResEvent.jsonResult.result == ErrorCode.SUCESS) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A null name together with the inclusive flag pops every entry on the child
					// back stack.
					getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					setDefaultFragment();
				}
			});
		}
	}
}
