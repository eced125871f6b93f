/*
 * Launches the app through the package manager's launch intent under Robolectric, on a 360x640dp
 * xhdpi screen with native graphics, and prints what AppDriver.saveScreen returns for each screen.
 * After the first screen and one second of run time, it follows to the next activity. If that
 * activity is SplashActivity, its pager is shown page by page and then skipped, and the screen
 * reached last is saved under a name built from its class.
 */
package com.obnovan.MiaAndroid;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The start command (see README): starts the app the way a phone's launcher does and saves a
 * picture of each screen it reaches under target/screens/. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obnovan.MiaAndroid");
        Activity screen = AppDriver.open(launcher);
        System.out.println("screen: " + AppDriver.saveScreen(screen, "1-launch-page"));
        AppDriver.runFor(Duration.ofSeconds(1));
        screen = AppDriver.follow(screen);
        if (screen.getClass().getSimpleName().equals("SplashActivity")) {
            ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_splash);
            // Page indexes 0 to 2 are set with smoothScroll false, and half a second of run time
            // passes before each save, so the names run from welcome-page-1 to welcome-page-3.
            for (int page = 0; page < 3; page++) {
                pager.setCurrentItem(page, false);
                AppDriver.runFor(Duration.ofMillis(500));
                System.out.println("screen: " + AppDriver.saveScreen(screen, "2-welcome-page-" + (page + 1)));
            }
            screen.findViewById(R.id.tv_skip_welcome).performClick();
            screen = AppDriver.follow(screen);
        }
        System.out.println("screen: " + AppDriver.saveScreen(screen, "3-" + screen.getClass().getSimpleName()));
    }
}
