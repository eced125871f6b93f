/*
 * Shows a three-page swipeable introduction on the first launch and sends the user to the login
 * screen afterwards; on later launches it forwards straight to login. onCreate first checks a
 * launch counter kept in private shared preferences, then inflates the layout, binds the views,
 * wires the skip label, attaches the pager adapter and adds the page listener, in that order. The
 * adapter creates one SplashFragment per position and passes the index in its arguments, and the
 * fragment picks its image and text from that index. The page listener keeps the three indicator
 * dots and the skip label in step with the selected page.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;

public class SplashActivity extends FragmentActivity {

    /**
     * Returned by getCount; SplashFragment has cases only for positions 0 to 2, so a larger value
     * would give pages that keep the layout's default image and text.
     */
    private static final int PAGE_NUMBER = 3;

    private ViewPager viewPager;
    private SplashFragmentPagerAdapter splashFragmentPagerAdapter;

    /**
     * One dot per page; the page listener swaps each between the current-page and other-page
     * drawables.
     */
    private ImageView ivPage1Indicator;
    private ImageView ivPage2Indicator;
    private ImageView ivPage3Indicator;
    /**
     * Clicking it goes to login from any page; its text changes on the last page.
     */
    private TextView tvSkipWelcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so a returning user is sent on at once; finish() only
        // schedules the end, so the rest of onCreate still runs.
        jumpToUserLoginIfOpenedBefore();
        setContentView(R.layout.layout_splash);
        initViews();
        setOnClickListener();
        setFragmentPagerAdapter();
        setOnPageChangeListener();
    }

    // The stored launch count decides whether the welcome pages are skipped.
    private void jumpToUserLoginIfOpenedBefore() {
        SharedPreferences settings = getSharedPreferences("count", MODE_PRIVATE);
        // The key is absent on the very first launch, so getInt returns 0 and the pages are shown;
        // that launch stores 1, and the next launch reads 1 and jumps.
        int count = settings.getInt("count", 0);
        if (count != 0) {
            jumpToUserLogin();
            finish();
        }
        // Reached on every launch, including ones that jump, so the counter keeps growing; apply()
        // writes in the background.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("count", ++count);
        editor.apply();
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_splash);
        tvSkipWelcome = (TextView) findViewById(R.id.tv_skip_welcome);

        ivPage1Indicator = (ImageView) findViewById(R.id.iv_page1_indicator);
        ivPage2Indicator = (ImageView) findViewById(R.id.iv_page2_indicator);
        ivPage3Indicator = (ImageView) findViewById(R.id.iv_page3_indicator);
    }

    private void setOnClickListener() {
        tvSkipWelcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToUserLogin();
                finish();
            }
        });
    }

    private void jumpToUserLogin() {
        Intent intent = new Intent(SplashActivity.this, UserLoginActivity.class);
        startActivity(intent);
        // Called right after startActivity so the fade animations apply to this transition.
        this.overridePendingTransition(R.anim.anim_enter_alpha, R.anim.anim_exit_alpha);
    }

    private void setFragmentPagerAdapter() {
        splashFragmentPagerAdapter = new SplashFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(splashFragmentPagerAdapter);
    }

    private void setOnPageChangeListener() {
        // SimpleOnPageChangeListener lets only onPageSelected be overridden;
        // setOnPageChangeListener replaces any earlier listener.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages 0 and 2 are reached by swiping from page 1, so those cases reset only the
                // page-2 dot besides their own; page 1 sets all three. Only page 2 gives the skip
                // label its final-page text.
                switch (position) {
                    case 0:
                        ivPage1Indicator.setImageResource(R.drawable.splash_current_page);
                        ivPage2Indicator.setImageResource(R.drawable.splash_other_page);
                        tvSkipWelcome.setText("跳过介绍");
                        break;
                    case 1:
                        ivPage1Indicator.setImageResource(R.drawable.splash_other_page);
                        ivPage2Indicator.setImageResource(R.drawable.splash_current_page);
                        ivPage3Indicator.setImageResource(R.drawable.splash_other_page);
                        tvSkipWelcome.setText("跳过介绍");
                        break;
                    case 2:
                        ivPage2Indicator.setImageResource(R.drawable.splash_other_page);
                        ivPage3Indicator.setImageResource(R.drawable.splash_current_page);
                        tvSkipWelcome.setText("进入米啊");
                        break;
                }
            }
        });
    }

    /**
     * Inner class created once in setFragmentPagerAdapter; the page count comes from the outer
     * PAGE_NUMBER.
     */
    public class SplashFragmentPagerAdapter extends FragmentPagerAdapter {
        public SplashFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // The page index travels in the arguments Bundle, so a fragment that the fragment
            // manager recreates still knows which page it shows.
            Fragment currentFragment = new SplashFragment();
            Bundle args = new Bundle();
            args.putInt(SplashFragment.ARG_OBJECT, i);
            currentFragment.setArguments(args);
            return currentFragment;
        }

        @Override
        public int getCount() {
            return PAGE_NUMBER;
        }
    }

    /**
     * Static, so the framework can recreate it through its no-argument constructor.
     */
    public static class SplashFragment extends Fragment {
        public static final String ARG_OBJECT = "PAGE_POSITION";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View splashFragmentView = inflater.inflate(R.layout.layout_splash_fragment, container, false);
            ImageView ivSplashImage = (ImageView) splashFragmentView.findViewById(R.id.iv_splash_image);
            TextView tvWelcome = (TextView) splashFragmentView.findViewById(R.id.tv_welcome);

            Bundle args = getArguments();
            // Any value outside 0 to 2 matches no case and leaves the layout's defaults.
            int currentPage = args.getInt(ARG_OBJECT);
            switch (currentPage) {
                case 0:
                    ivSplashImage.setImageResource(R.drawable.splash01);
                    tvWelcome.setText("微信，微博，QQ，通讯录\n分享您的借款请求\n让朋友圈变身金融圈");
                    break;
                case 1:
                    ivSplashImage.setImageResource(R.drawable.splash02);
                    tvWelcome.setText("平台免费, 跨行随便转");
                    break;
                case 2:
                    ivSplashImage.setImageResource(R.drawable.splash03);
                    tvWelcome.setText("平台交易安全,\n专业法律借据保驾护航");
                    break;
            }
            return splashFragmentView;
        }
    }
}
