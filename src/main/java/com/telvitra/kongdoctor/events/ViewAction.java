/*
 * Holds UI action events: an error toast message, a fragment switch request and an empty
 * sliding-menu toggle marker.
 */
package com.telvitra.kongdoctor.events;

import com.telvitra.kongdoctor.fragments.FragmentId;

public class ViewAction {

	public static class ShowErrorToast {
		public ShowErrorToast(String errorMsg) {
			this.errorMsg = errorMsg;
		}
		public String errorMsg;
	}
	
	public static class SwitchFragmentEvent {
		public FragmentId fragId;
		public FragmentId nextFragId;
		public boolean pushstack;
		public Object context = null;
		 
		/**
		 * pushstack defaults to true here and in the Object form. No constructor sets nextFragId,
		 * so it stays null unless assigned directly.
		 */
		public SwitchFragmentEvent(FragmentId frag) {
			this.fragId = frag;
			this.pushstack = true;
		}
		
		public SwitchFragmentEvent(FragmentId frag, boolean pushstack) {
			this.fragId = frag;
			this.pushstack = pushstack;
		}
		
		public SwitchFragmentEvent(FragmentId frag, Object context) {
			this.fragId = frag;
			this.pushstack = true;
			this.context = context;
		}
	}
	
	public static class ToggleSlidingMenu {
	}
}
