// Stand-in for React Native's ReactViewPagerManager (the host can't run here): adds and removes a ReactViewPager's pages.
package com.facebook.react.views.viewpager;

import android.view.View;

import com.facebook.react.uimanager.ViewGroupManager;

public abstract class ReactViewPagerManager extends ViewGroupManager<ReactViewPager> {
    public void addView(ReactViewPager parent, View child, int index) {
        parent.addViewToAdapter(child, index);
    }

    public void removeViewAt(ReactViewPager parent, int index) {
        parent.removeViewFromAdapter(index);
    }
}
