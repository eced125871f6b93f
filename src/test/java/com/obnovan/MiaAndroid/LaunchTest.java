/*
 * Opens the app through its package's launcher intent and checks the launch page, which finishes
 * itself after a second. On the first run it hands over to a three-page welcome pager and then to
 * login. On a later run it goes straight to login. Both launches happen in one test, so the second
 * run follows the first in the same app state.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.obnovan.MiaAndroid.activities.LaunchPageActivity;
import com.obnovan.MiaAndroid.activities.SplashActivity;
import com.obnovan.MiaAndroid.activities.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obnovan.MiaAndroid");
        Activity launchPage = AppDriver.open(launcher);
        assertTrue(launchPage instanceof LaunchPageActivity);
        // The test expects the launch page to have finished after one second of looper time.
        // follow then opens the screen it started.
        AppDriver.runFor(Duration.ofSeconds(1));
        assertTrue(launchPage.isFinishing());
        return AppDriver.follow(launchPage);
    }

    @Test
    public void firstLaunchShowsWelcomePagesThenLogin_laterLaunchGoesStraightToLogin() {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        assertTrue(!splash.isFinishing());
        ViewPager pager = (ViewPager) splash.findViewById(R.id.vp_splash);
        assertEquals(3, pager.getAdapter().getCount());
        TextView skip = (TextView) splash.findViewById(R.id.tv_skip_welcome);
        // On the last of the three pages the skip text changes to the enter-app label, and tapping
        // it leads to login.
        pager.setCurrentItem(2);
        assertEquals("进入米啊", skip.getText().toString());
        skip.performClick();
        assertTrue(AppDriver.follow(splash) instanceof UserLoginActivity);

        Activity secondSplash = launch();
        // On the second launch the welcome screen finishes at once and passes on to login, so the
        // pager is only seen on the first run.
        assertTrue(secondSplash.isFinishing());
        assertTrue(AppDriver.follow(secondSplash) instanceof UserLoginActivity);
    }
}
