/*
 * Tests how a logged-in session behaves when the app goes to the background and comes back, and
 * what happens once the stub server stops accepting the user's token. The @Before step logs in
 * through the login page, builds the main page from the intent that page started, and waits for
 * the main page's first answers. Each test then moves the last refresh time back with
 * leaveAndComeBackAfter, invalidates the user's tokens in the stub state, or does both. It checks
 * the token, the session and which screens finish.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.SendFeedbackActivity;
import com.obnovan.MiaAndroid.activities.UserLoginActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.models.DrawerMenuItemType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import stubserver.StubState.User;

/** Token refresh on return from the background, and the forced logout on status 6002. */
public class AccountSessionTest extends AccountTestBase {
    /**
     * The stub user that owns the session; its userId lets a test invalidate its tokens.
     */
    private User me;
    /**
     * Kept as a controller rather than an activity so that leaveAndComeBackAfter can pause, stop,
     * restart and resume it.
     */
    private ActivityController<MainPageActivity> mainPage;

    @Before
    public void logInToMainPage() {
        me = state.createVerifiedUser("13800000041", "secret1", "张三", "110101199001011234");
        UserLoginActivity login = openLoginOnStubServer();
        submitLogin(login, "13800000041", "secret1");
        AppDriver.waitUntil(() -> MiaApplication.userSession != null);
        // Built from the intent the login page started, so that the controller stays at hand.
        mainPage = Robolectric.buildActivity(MainPageActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        awaitAnswers(); // the main page's first answers come while the session is still valid
    }

    @Test
    public void comingBackAfterTheRefreshIntervalGetsANewTokenOnlyOnce() throws Exception {
        String oldToken = MiaApplication.userSession.userToken;
        leaveAndComeBackAfter(Duration.ofMinutes(31));
        // After 31 minutes away a refresh is expected; the test waits for the token to change,
        // then checks that the server accepts the new one with code 0.
        AppDriver.waitUntil(() -> !oldToken.equals(MiaApplication.userSession.userToken));
        assertFalse(mainPage.get().isFinishing());
        String reply = fetch(MiaApplication.miaHome + "/api/notification/fetchUnreadCount",
                MiaApplication.userSession.userToken);
        assertTrue(reply, reply.contains("\"code\":0"));

        String refreshed = MiaApplication.userSession.userToken;
        leaveAndComeBackAfter(Duration.ofMinutes(1)); // within the interval since the refresh
        awaitAnswers();
        // The one-minute return keeps the refreshed token, which shows the refresh ran only once.
        assertEquals(refreshed, MiaApplication.userSession.userToken);
    }

    @Test
    public void aFailedRefreshLeadsToTheLoginPageWhichStaysOpen() {
        // With the tokens invalid, the refresh on return fails and the main page finishes, opening
        // the login page.
        state.invalidateTokens(me.userId);
        leaveAndComeBackAfter(Duration.ofMinutes(31));
        AppDriver.waitUntil(mainPage.get()::isFinishing);
        Activity login = AppDriver.follow(mainPage.get());
        assertTrue(login instanceof UserLoginActivity);
        assertFalse(login.isFinishing());
        assertNull(MiaApplication.userSession);
    }

    @Test
    public void status6002ShowsTheForcedLogoutDialogWhoseOkOpensTheLoginPage() {
        // The invalidated token makes the feedback request come back with status 6002.
        state.invalidateTokens(me.userId);
        SendFeedbackActivity feedback = openFromDrawer(mainPage.get(), DrawerMenuItemType.FEEDBACK);
        type(feedback, R.id.et_feedback, "你好");
        tap(feedback, R.id.btn_send);
        assertEquals("用户无权访问，请重新登录", awaitDialogMessage());
        confirmDialog();
        assertNull(MiaApplication.userSession);
        assertTrue(feedback.isFinishing());
        Activity login = AppDriver.follow(feedback);
        assertTrue(login instanceof UserLoginActivity);
        assertFalse(login.isFinishing());
        AppDriver.waitUntil(mainPage.get()::isFinishing); // the logout broadcast closes the main page
    }

    /** The app goes to the background (no process of it in the foreground) and comes back. */
    private void leaveAndComeBackAfter(Duration away) {
        ActivityManager activityManager = (ActivityManager) mainPage.get().getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the app see none of its processes in the foreground when the
        // main page stops.
        shadowOf(activityManager).setProcesses(Collections.emptyList());
        mainPage.pause().stop();
        // isAppActive must have dropped by the stop and must rise again on resume.
        assertFalse(MiaApplication.isAppActive);
        // The app reads the real clock (not Robolectric's), so the last refresh moves back instead.
        MiaApplication.lastUserTokenRefreshTimestamp -= away.toMillis();
        mainPage.restart().resume();
        assertTrue(MiaApplication.isAppActive);
    }
}
