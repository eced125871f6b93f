/*
 * Shows a list of operation activities as a banner pager that flips itself every few seconds and
 * opens a screen when a banner is tapped. fillViewData builds one image view per activity into an
 * OperationCardPagerAdapter and sets it on the pager, and the same list is later indexed by the
 * current page on a tap. Auto-flipping uses a one-shot Timer: each FlipTask moves one page, and
 * when the pager's scroll state returns to idle the listener cancels the old timer and schedules a
 * new one. That keeps the cycle going and also restarts the countdown after a manual swipe. The
 * context must be an Activity, since FlipTask casts it to post page changes to the UI thread.
 */
package com.obnovan.MiaAndroid.resources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.activities.LoanRequestActivity;
import com.obnovan.MiaAndroid.activities.OperationWebPageActivity;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.models.OperationActivityType;
import com.obnovan.MiaAndroid.models.response.OperationActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 运营活动卡片
 */
public class OperationActivityCardView extends LinearLayout {

    private SlowScrollViewPager vpBanner;

    /**
     * Set by fillViewData; the click listener reads it by the pager's current index, so a tap
     * needs that call to have happened first.
     */
    private List<OperationActivity> operationActivities;

    private Context context;

    /**
     * Replaced on every scheduleFlipTask call; attach, detach and the idle listener cancel
     * whichever instance is current.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Delay in milliseconds before the next automatic flip, counted from the last time the pager
     * came to rest or the view was attached.
     */
    private static final int FLIP_INTERVAL = 5000; // 每5s翻页

    private OperationCardPagerAdapter operationCardPagerAdapter;

    public OperationActivityCardView(Context context) {
        super(context);
        init(context);
    }

    public OperationActivityCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OperationActivityCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        this.context = context;

        // 初始化View
        LayoutInflater.from(context).inflate(R.layout.layout_operation_activity_card, this);
        vpBanner = (SlowScrollViewPager) findViewById(R.id.vp_banner);
        vpBanner.setScrollDurationFactor(5.0);

        // 请求layout之后重新设置宽高
        vpBanner.post(new Runnable() {
            @Override
            public void run() {
                // 保持vpBanner宽高比为2:1
                int bannerWidth = vpBanner.getMeasuredWidth();
                // Runs after the first layout pass, so the measured width is known; the height is
                // the width times the configured ratio, e.g. a width of 1080 with a ratio of 0.5
                // gives 540, cast down to int.
                int bannerHeight = (int) (bannerWidth * Configuration.OPERATION_PICTURE_HEIGHT_WIDTH_RATIO);
                LinearLayout.LayoutParams bannerParams = new LayoutParams(bannerWidth, bannerHeight);
                vpBanner.setLayoutParams(bannerParams);
            }
        });

        // 定时器
        scheduleFlipTask();

        // 设置监听器
        setOnListeners();
    }

    /**
     * Each call starts a new Timer. The earlier one is cancelled in the page-change listener below
     * and when the view is attached or detached.
     */
    private void scheduleFlipTask() {

        timer = new Timer();
        timerTask = new FlipTask();
        // Scheduling with a single delay runs the task once, not repeatedly; the next flip is
        // scheduled only when the pager settles again.
        timer.schedule(timerTask, FLIP_INTERVAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drops the countdown started in init and starts a fresh one from the moment of
        // attachment; a cancelled Timer cannot schedule again, so scheduleFlipTask builds a new
        // one.
        timer.cancel();
        scheduleFlipTask();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending flips while the view is off screen; onAttachedToWindow starts a new
        // countdown if it comes back.
        timer.cancel();
        super.onDetachedFromWindow();
    }

    private void setOnListeners() {

        vpBanner.setOnTouchListener(new OnTouchListener() {

            // 判定点击事件的阈值
            float oldX     = 0;
            float newX     = 0;
            // A tap must move less than 5 pixels horizontally and take under 500 ms between down
            // and up.
            float sensX    = 5;
            long oldTimestamp = 0;
            long newTimestamp = 0;
            long sensTime = 500;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        // The down event is recorded but not consumed (it reaches return false),
                        // so the ViewPager still gets it and can start a swipe.
                        oldX = ev.getX();
                        oldTimestamp = System.currentTimeMillis();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        newX = ev.getX();
                        newTimestamp = System.currentTimeMillis();
                        if (Math.abs(oldX - newX) < sensX && Math.abs(newTimestamp - oldTimestamp) < sensTime) {
                            // 若按下和抬起之间，手指基本没移动，判定为点击
                            vpBanner.performClick();
                            // Returning true means the pager's own onTouchEvent does not see this
                            // up event.
                            return true;
                        } else {
                            // Moves and long presses are left to the pager; the next ACTION_DOWN
                            // overwrites oldX anyway.
                            oldX = 0;
                            newX = 0;
                            break;
                        }
                    }

                    default: {
                        break;
                    }
                }
                return false;
            }
        });

        vpBanner.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // 根据点击的banner的活动类型判断跳转位置
                OperationActivity operationActivity = operationActivities.get(vpBanner.getCurrentItem());
                // Only the WebPage type opens a web page, and only when actionUrl is non-empty;
                // every other type opens the loan request screen.
                if (OperationActivityType.fromName(operationActivity.type) == OperationActivityType.WebPage) {
                    if (operationActivity.actionUrl == null || operationActivity.actionUrl.isEmpty()) {
                        Logger.getLogger().e("actionUrl 为空");
                        return;
                    }
                    jumpToOperationWebPage(operationActivity);
                } else {
                    jumpToLoanRequest();
                }
            }
        });

        vpBanner.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

                // A smooth setCurrentItem from FlipTask also ends in IDLE, so this is what chains
                // one flip to the next; a manual swipe lands here too and restarts the full
                // interval.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // 当用户手动翻动页卡,页卡停下时,重新启动自动滚动定时器
                    if (timer != null) {
                        timer.cancel();
                        // purge removes the cancelled task from the timer's queue.
                        timer.purge();
                    }
                    scheduleFlipTask();
                }
            }
        });
    }

    /**
     * 自动播放运营活动卡片消息
     */
    private class FlipTask extends TimerTask {

        /**
         * Runs on the Timer's background thread, so the page change is posted to the UI thread;
         * from the last page it wraps to page 0, e.g. with 3 banners the order is 0, 1, 2, 0.
         */
        @Override
        public void run() {

            if (vpBanner != null && vpBanner.getAdapter() != null) {
                if (vpBanner.getCurrentItem() == vpBanner.getAdapter().getCount() - 1) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vpBanner.setCurrentItem(0, true);
                        }
                    });
                } else {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The current item is read again on the UI thread when the change is
                            // applied.
                            vpBanner.setCurrentItem(vpBanner.getCurrentItem() + 1, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * 填充不同的跑马灯广告图
     */
    public void fillViewData(List<OperationActivity> operationActivityList) {

        // The list is kept by reference, so later changes to it affect which activity a tap opens.
        operationActivities = operationActivityList;

        DisplayImageOptions options;
        // Shows the default drawable while loading and when loading fails; images are cached in
        // memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.homepage_default)
                .showImageOnFail(R.drawable.homepage_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Each call builds a new adapter, so pages from an earlier call are discarded.
        operationCardPagerAdapter = new OperationCardPagerAdapter();
        for (OperationActivity operationActivity : operationActivities) {
            ImageView ivBanner = new ImageView(getContext());
            ivBanner.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The view is added at once and the image is filled in by ImageLoader when it arrives.
            ImageLoader.getInstance().displayImage(operationActivity.bannerImageUrl, ivBanner, options);
            operationCardPagerAdapter.addView(ivBanner);
        }

        vpBanner.setAdapter(operationCardPagerAdapter);
    }

    /**
     * 跳转到运营活动的WebPage
     */
    private void jumpToOperationWebPage(OperationActivity operationActivity) {
        // 准备Intent
        Intent intent = new Intent(getContext(), OperationWebPageActivity.class);
        intent.putExtra(Constants.INTENT_KEY_OPERATION_ACTIVITY, operationActivity);
        getContext().startActivity(intent);
    }

    private void jumpToLoanRequest() {

        getContext().startActivity(new Intent(getContext(), LoanRequestActivity.class));
    }
}
