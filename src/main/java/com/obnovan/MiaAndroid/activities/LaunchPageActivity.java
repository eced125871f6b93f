/*
 * Launch screen that starts the push SDK and, after one second, opens SplashActivity and closes
 * itself. If the intent says the activity was brought to the front, it finishes at once without
 * showing anything. onDestroy cancels the pending timer.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.igexin.sdk.PushManager;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;

/**
 * 启动页面。
 */
public class LaunchPageActivity extends MiaBaseActivity {

    /**
     * In milliseconds. It is used as both the total time and the tick interval of the timer.
     */
    private static final long DURATION = 1000;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This flag is set when an existing instance is brought forward again. In that case the
        // layout, the push setup and the timer are all skipped, and timer stays null.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.layout_launch_page);
        PushManager.getInstance().initialize(this.getApplicationContext());

        // Interval equals duration, so onTick does nothing useful. After 1000 ms it opens the
        // splash screen and finishes, so Back does not return here. Closing it earlier cancels it.
        timer = new CountDownTimer(DURATION, DURATION) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                jumpToSplash();
                LaunchPageActivity.this.finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // timer is null when the early finish path above ran before the timer was created.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 跳转到导览页面。
     */
    private void jumpToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_enter_alpha, R.anim.anim_exit_alpha);
    }
}
