// Stand-in for React Native's ReactViewPager (the host can't run here): a support-library ViewPager whose pages are the
// views added through its manager, all kept as its children.
package com.facebook.react.views.viewpager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends no page-scroll or page-selected events to JS, unlike React Native's, whose constructor
 * adds a page-change listener that dispatches them.
 */
public class ReactViewPager extends ViewPager {
    private final List<View> mViews = new ArrayList<>();
    private final PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mViews.get(position);
            if (view.getParent() == null) container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            int index = mViews.indexOf(object);
            return index < 0 ? POSITION_NONE : index;
        }
    };

    public ReactViewPager(ReactContext reactContext) {
        super(reactContext);
        setAdapter(mAdapter);
    }

    public void addViewToAdapter(View child, int index) {
        mViews.add(index, child);
        mAdapter.notifyDataSetChanged();
        setOffscreenPageLimit(mViews.size());
    }

    public void removeViewFromAdapter(int index) {
        mViews.remove(index);
        mAdapter.notifyDataSetChanged();
    }
}
