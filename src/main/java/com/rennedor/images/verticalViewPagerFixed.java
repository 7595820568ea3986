/*
 * Pages vertically. Each touch has X and Y swapped before ViewPager handles it, and each page is
 * moved so that it slides along Y instead of X.
 */
package com.rennedor.images;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages top to bottom. It swallows the IllegalArgumentException ViewPager throws
 * when a pinch inside a PhotoView page leaves a stale pointer index.
 */
public class verticalViewPagerFixed extends ViewPager {

    public verticalViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // The first line cancels ViewPager's own sideways offset. The second moves the
                // page by one height per position, so position -1 sits one screen above.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) {
            // The coordinates are scaled as well as swapped. For example, a touch at y = h maps to
            // x = w, the far edge ViewPager expects.
            ev.setLocation(ev.getY() / h * w, ev.getX() / w * h);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
            // Swapping again restores the event, since the same event object still goes on to the
            // children when interception is declined.
            swapXY(ev);
            return intercepted;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(swapXY(ev));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
