package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.obnovan.MiaAndroid.infrastructure.Logger;

import java.lang.reflect.Field;

/**
 * 翻页速度可调的ViewPager。
 * ViewPager keeps its Scroller in the private field mScroller; a Scroller that stretches every
 * scroll's duration is put there by reflection. If that fails, paging keeps its normal speed.
 */
public class SlowScrollViewPager extends ViewPager {

    private DurationScroller scroller;

    public SlowScrollViewPager(Context context) {
        super(context);
        replaceScroller();
    }

    public SlowScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    private void replaceScroller() {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            scroller = null;
            Logger.getLogger().e("无法替换ViewPager的Scroller: " + e.toString());
        }
    }

    /** A factor of 5.0 makes each page change take five times as long. */
    public void setScrollDurationFactor(double scrollFactor) {
        if (scroller != null) {
            scroller.factor = scrollFactor;
        }
    }

    private static class DurationScroller extends Scroller {
        double factor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
