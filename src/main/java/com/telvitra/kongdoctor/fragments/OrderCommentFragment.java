/*
 * Fragment with no members, adding nothing to the platform Fragment.
 */
package com.telvitra.kongdoctor.fragments;

import android.app.Fragment;

public class OrderCommentFragment extends Fragment {
}
