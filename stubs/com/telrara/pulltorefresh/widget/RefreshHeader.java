/*
 * Part of the stand-in for the pull-to-refresh widgets (com.telrara.pulltorefresh), which no
 * registry serves: the header both widgets show while pulled down and while refreshing, with the
 * last refresh time. Its texts are the committed com.telrara.pulltorefresh.R strings.
 */
package com.telrara.pulltorefresh.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telrara.pulltorefresh.R;

class RefreshHeader extends TextView {
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;

    private final float mReadyDistance;
    private int mState;
    private String mTime = "";
    private float mDownY = -1;

    RefreshHeader(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mReadyDistance = 60 * density;
        int padding = (int) (10 * density);
        setPadding(0, padding, 0, padding);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        show(STATE_NORMAL);
    }

    void setTime(String time) {
        mTime = time;
        show(mState);
    }

    private void show(int state) {
        mState = state;
        int hint = state == STATE_READY ? R.string.header_hint_refresh_ready
                : state == STATE_REFRESHING ? R.string.header_hint_refresh_loading : R.string.header_hint_refresh_normal;
        setText(getResources().getString(hint) + "\n" + getResources().getString(R.string.header_hint_refresh_time) + mTime);
    }

    /** Follows a pull that starts at the top; true when the pull was released far enough to refresh. */
    boolean onTouch(MotionEvent ev, boolean atTop) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = atTop ? ev.getRawY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState != STATE_REFRESHING && mDownY >= 0) {
                    float pulled = ev.getRawY() - mDownY;
                    setVisibility(pulled > 0 ? VISIBLE : GONE);
                    show(pulled > mReadyDistance ? STATE_READY : STATE_NORMAL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                if (mState == STATE_READY) {
                    show(STATE_REFRESHING);
                    return true;
                }
                if (mState != STATE_REFRESHING) {
                    setVisibility(GONE);
                }
                break;
        }
        return false;
    }

    void refreshing() {
        setVisibility(VISIBLE);
        show(STATE_REFRESHING);
    }

    void stop() {
        show(STATE_NORMAL);
        setVisibility(GONE);
    }
}
