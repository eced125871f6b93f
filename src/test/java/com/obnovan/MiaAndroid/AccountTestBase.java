package com.obnovan.MiaAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.activities.UserLoginActivity;
import com.obnovan.MiaAndroid.models.DrawerMenuItem;
import com.obnovan.MiaAndroid.models.DrawerMenuItemType;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Steps the account tests share: typing, tapping, reading the app's dialogs, the drawer. */
public abstract class AccountTestBase extends ServerTestBase {

    /** The message of the app's own dialog on screen (layout_alert_dialog/normal_dialog), or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null
                : (TextView) dialog.findViewById(R.id.tv_alert_message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for the app's dialog and returns its message. */
    protected static String awaitDialogMessage() {
        AppDriver.waitUntil(() -> dialogMessage() != null);
        return dialogMessage();
    }

    /** Taps the OK of the app's dialog on screen. */
    protected static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        AppDriver.waitUntil(() -> true);
    }

    /** Fills the login form of an open login page and taps login. */
    protected static void submitLogin(UserLoginActivity login, String mobile, String password) {
        type(login, R.id.cet_login_mobile_number, mobile);
        type(login, R.id.et_login_password, password);
        tap(login, R.id.btn_login);
    }

    /** Taps a row of the main page's drawer menu and returns the screen it opens. */
    protected static <T extends Activity> T openFromDrawer(Activity main, DrawerMenuItemType type) {
        ListView drawer = (ListView) main.findViewById(R.id.lv_drawer_menu);
        tap(main, R.id.iv_navigation_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerMenuItem) drawer.getAdapter().getItem(i)).type == type) {
                shadowOf(drawer).performItemClick(i);
                return AppDriver.follow(main);
            }
        }
        throw new AssertionError("no drawer row " + type);
    }

    /** What the server answers to a GET of the URL (with a userToken header if given). */
    protected static String fetch(String url, String userToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (userToken != null) {
            connection.setRequestProperty("userToken", userToken);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
