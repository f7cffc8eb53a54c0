package com.tordazo.lifelinebase.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Makes the pager wrap: a swipe past the last page goes to the first, a swipe back from the first
 * page goes to the last. A drag that ends without the pages having moved is a swipe past an edge.
 */
public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private int currentPosition;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean moved = false;

    public CircularViewPagerHandler(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.currentPosition = viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && positionOffsetPixels != 0) {
            moved = true;
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            moved = false;
        } else if (state == ViewPager.SCROLL_STATE_IDLE && scrollState == ViewPager.SCROLL_STATE_DRAGGING && !moved) {
            wrapAround();
        }
        scrollState = state;
    }

    private void wrapAround() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null || adapter.getCount() < 2) {
            return;
        }
        int lastPosition = adapter.getCount() - 1;
        if (currentPosition == lastPosition) {
            viewPager.setCurrentItem(0, false);
        } else if (currentPosition == 0) {
            viewPager.setCurrentItem(lastPosition, false);
        }
    }
}
