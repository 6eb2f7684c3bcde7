/*
 * Lists the identifiers carried by SwitchFragmentEvent. EBack is one of them, and
 * DispatchedOrderFragment posts it from its back button.
 */
package com.telvitra.kongdoctor.fragments;

public enum FragmentId {
	EReportDevice,
	EBack,
    ELoginFragment,
 	EHomeFragment,
    ESubmitOrderFragment,
    EOrderListFragment,
    EOrderDetailFragment,
    EOrderCommentFragment,
    EWorkerSalaryFragment,
    EDispatchedOrderFragment,
    EUserProfileFragment,
    EAppSettingFragment,
    EMypageFragment,
    EWebFragment,
	ETabHomeFragment,
	ETabMyFragment,
	ETabDiscoveryFragment
}
