package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the BottomBar library's tab bar (the library is not served on Maven Central).
 * Each child view is a tab named by its id; the first is selected at start, and a click selects
 * a tab and tells the listener.
 */
public class BottomBar extends LinearLayout {
    private int currentTabId = View.NO_ID;
    private OnTabSelectListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final View tab = getChildAt(i);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(v.getId());
                }
            });
        }
        if (getChildCount() > 0) {
            selectTab(getChildAt(0).getId());
        }
    }

    private void selectTab(int tabId) {
        currentTabId = tabId;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i).getId() == tabId);
        }
        if (listener != null) {
            listener.onTabSelected(tabId);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        // Unlike the library, setting the listener here does not report the current tab.
        this.listener = listener;
    }

    public int getCurrentTabId() {
        return currentTabId;
    }
}
