/*
 * Tests the settings and feedback screens that a verified, logged-in user reaches from the main
 * page's drawer. Each outcome is checked both on screen and in the stub server's state. The
 * @Before step seeds one user and logs in. Each test opens its screen with openFromDrawer and
 * follows any screen that was started with AppDriver.follow.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.obnovan.MiaAndroid.activities.ChangePasswordActivity;
import com.obnovan.MiaAndroid.activities.SelectContactsActivity;
import com.obnovan.MiaAndroid.activities.SendFeedbackActivity;
import com.obnovan.MiaAndroid.activities.SettingsActivity;
import com.obnovan.MiaAndroid.activities.UserLoginActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.models.DrawerMenuItemType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubState.User;

/** Settings (change password, log out, recommend the app) and feedback, from the main page's drawer. */
public class AccountSettingsTest extends AccountTestBase {
    /**
     * The seeded stub user, read back to see what the server stored.
     */
    private User me;
    /**
     * The main page that logIn returns, from which every test opens the drawer.
     */
    private Activity main;

    @Before
    public void logInToMainPage() {
        me = state.createVerifiedUser("13800000031", "secret1", "张三", "110101199001011234");
        main = logIn("13800000031", "secret1");
    }

    @Test
    public void passwordIsChangedFromTheSecurityRow() {
        SettingsActivity settings = openFromDrawer(main, DrawerMenuItemType.SETTINGS);
        tap(settings, R.id.tv_security_setting);
        ChangePasswordActivity change = AppDriver.follow(settings);
        type(change, R.id.et_current_password, "secret1");
        type(change, R.id.et_new_password, "secret2");
        type(change, R.id.et_new_password_confirm, "secret2");
        tap(change, R.id.btn_change_password);
        // The screen finishes only after the change succeeds, and the stub user then holds the new
        // password.
        AppDriver.waitUntil(change::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals("secret2", me.password);
    }

    @Test
    public void logoutOpensTheLoginPageAndEndsTheSession() throws Exception {
        // The token is kept so that it can be sent straight to the server after logout, where it
        // must be rejected with 6002.
        String token = MiaApplication.userSession.userToken;
        SettingsActivity settings = openFromDrawer(main, DrawerMenuItemType.SETTINGS);
        tap(settings, R.id.btn_logout);
        AppDriver.waitUntil(settings::isFinishing);
        UserLoginActivity login = AppDriver.follow(settings);
        assertFalse(login.isFinishing());
        assertNull(MiaApplication.userSession);
        AppDriver.waitUntil(main::isFinishing); // the logout broadcast closes the main page
        String reply = fetch(MiaApplication.miaHome + "/api/notification/fetchUnreadCount", token);
        assertTrue(reply, reply.contains("\"code\":6002"));
    }

    @Test
    public void recommendTheAppThroughEachRowOfTheShareDialog() {
        SettingsActivity settings = openFromDrawer(main, DrawerMenuItemType.SETTINGS);
        tap(settings, R.id.tv_recommend_app);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());

        // In this test environment neither WeChat nor Weibo is installed, so each of those share
        // rows only shows an install prompt toast.
        share.findViewById(R.id.tv_share_wechat_friend).performClick();
        assertEquals("您还没有安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        // The reset between the two WeChat rows makes the second assertion read a fresh toast; the
        // Weibo row needs none because its text differs.
        ShadowToast.reset();
        share.findViewById(R.id.tv_share_wechat_moment).performClick();
        assertEquals("您还没有安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.tv_share_weibo).performClick();
        assertEquals("您还没有安装微博，请先安装微博", ShadowToast.getTextOfLatestToast());

        share.findViewById(R.id.tv_share_sms).performClick();
        // The SMS row opens the contact picker instead of sending anything itself.
        Intent sms = shadowOf(settings).getNextStartedActivity();
        assertEquals(SelectContactsActivity.class.getName(), sms.getComponent().getClassName());

        share.findViewById(R.id.tv_share_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link row copies the server address itself to the clipboard and confirms with a
        // toast.
        assertEquals(MiaApplication.miaHome.toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接信息已复制黏贴板", ShadowToast.getTextOfLatestToast());

        // The finish button closes the share dialog.
        share.findViewById(R.id.btn_complete_sharing).performClick();
        assertFalse(share.isShowing());
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneIsRefused() {
        SendFeedbackActivity feedback = openFromDrawer(main, DrawerMenuItemType.FEEDBACK);
        tap(feedback, R.id.btn_send);
        assertEquals("请输入反馈", ShadowToast.getTextOfLatestToast());
        // The empty feedback is refused with a toast only, with no dialog.
        assertNull(dialogMessage());

        type(feedback, R.id.et_feedback, "希望增加还款提醒");
        tap(feedback, R.id.btn_send);
        assertEquals("发送反馈成功", awaitDialogMessage());
        // After a successful send the feedback box is emptied.
        assertEquals("", text(feedback, R.id.et_feedback));
        assertEquals("希望增加还款提醒", state.getFeedback().get(0).content);
        // The stub server records the app version that was sent along with the feedback.
        assertEquals("1.1.1", state.getFeedback().get(0).miaVersion);
    }
}
