/*
 * Stand-in for the pull-to-refresh list (com.telrara.pulltorefresh), which no registry serves: the
 * members the app calls. Pulling down at the top and letting go, or autoRefresh, shows the
 * refreshing header and calls onRefresh until stopRefresh. The header is the list's first row, so
 * list positions are one past the adapter's. Loading more is not offered (the app turns it off).
 */
package com.telrara.pulltorefresh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class XListView extends ListView {
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final RefreshHeader mHeader;
    private IXListViewListener mListener;
    private boolean mEnablePullRefresh = true;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeader = new RefreshHeader(context);
        addHeaderView(mHeader, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
    }

    public void setAutoLoadEnable(boolean enable) {
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setRefreshTime(String time) {
        mHeader.setTime(time);
    }

    public void stopRefresh() {
        mHeader.stop();
    }

    public void stopLoadMore() {
    }

    public void autoRefresh() {
        mHeader.refreshing();
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
        if (mEnablePullRefresh && mHeader.onTouch(ev, atTop) && mListener != null) {
            mListener.onRefresh();
        }
        return super.dispatchTouchEvent(ev);
    }
}
