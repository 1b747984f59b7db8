package com.roughike.bottombar;

/**
 * Stand-in for the BottomBar library's tab listener (the library is not served on Maven Central).
 */
public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
