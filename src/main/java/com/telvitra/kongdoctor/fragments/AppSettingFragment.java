/*
 * Builds the settings page: it shows the installed version and posts events on the default bus for
 * back and logout, leaving both to whichever subscriber handles them.
 */
package com.telvitra.kongdoctor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvitra.kongdoctor.R;
import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.utils.DeviceUtil;

import de.greenrobot.event.EventBus;

/**
 * Settings: the app version and logout.
 */
public class AppSettingFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_layout, container, false);
		setTitle(view, R.string.appsetting);
		view.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EBack));
			}
		});
		((TextView) view.findViewById(R.id.version)).setText("V" + DeviceUtil.getVersion(getActivity()));
		view.findViewById(R.id.bt_loginout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new Login.DoLoginOutReqEvent());
			}
		});
		return view;
	}
}
