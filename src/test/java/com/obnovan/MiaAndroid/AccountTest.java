/*
 * Runs the main account flows end to end against the stub server. The flows are login with a
 * custom server choice, registration with an SMS code, push registration, resetting a forgotten
 * password, identity verification and the service contract. Each test seeds or reads users through
 * the shared stub state and drives screens with type, tap and submitLogin. It opens each started
 * screen with AppDriver.follow and waits with AppDriver.waitUntil for server replies that arrive
 * on the main looper.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.igexin.sdk.PushManager;
import com.obnovan.MiaAndroid.activities.LaunchPageActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.ServiceContractActivity;
import com.obnovan.MiaAndroid.activities.UserForgetPasswordActivity;
import com.obnovan.MiaAndroid.activities.UserLoginActivity;
import com.obnovan.MiaAndroid.activities.UserRegisterActivity;
import com.obnovan.MiaAndroid.activities.UserVerifyNameAndIdNumberActivity;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.models.UserVerificationType;
import com.obnovan.MiaAndroid.utilities.LocalStorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubState.User;

/** Server choice, register, log in, reset the password, verify the identity, service contract. */
public class AccountTest extends AccountTestBase {

    @Test
    public void customServerChoiceIsRememberedAndLoginReachesMainPage() {
        state.createVerifiedUser("13800000001", "secret1", "张三", "110101199001011234");
        Activity main = logIn("13800000001", "secret1");
        assertTrue(main instanceof MainPageActivity);
        assertEquals("http://127.0.0.1:" + server.getPort(), MiaApplication.miaHome.toString());
        // The choice is stored in shared preferences as serverType 2 with customIp holding the
        // host and port, and these values are read back on the next start.
        assertEquals(2, LocalStorageUtils.getIntFromSharedPreferences(main, "serverType", 0));
        assertEquals("127.0.0.1:" + server.getPort(),
                LocalStorageUtils.getStringFromSharedPreferences(main, "customIp", ""));

        // The next start (a new process: no session) shows the same choice and logs in with it.
        // First the main page's own replies (feed, unread count) arrive.
        awaitAnswers();
        MiaApplication.userSession = null;
        UserLoginActivity login = AppDriver.open(UserLoginActivity.class);
        // The test waits until the custom address field is visible before reading the restored
        // choice.
        AppDriver.waitUntil(() -> shown(login, R.id.et_custom_ip));
        assertEquals(2, ((Spinner) login.findViewById(R.id.spn_select_server)).getSelectedItemPosition());
        assertEquals("127.0.0.1:" + server.getPort(), text(login, R.id.et_custom_ip));
        // The last mobile number used is also filled in.
        assertEquals("13800000001", text(login, R.id.cet_login_mobile_number));
        submitLogin(login, "13800000001", "secret1");
        AppDriver.waitUntil(() -> MiaApplication.userSession != null);
        assertTrue(AppDriver.follow(login) instanceof MainPageActivity);
    }

    @Test
    public void registerWithSmsCodeThenAllowContactSyncLeadsToIdentityPage() {
        // A phone book provider with one contact is installed; rows is static, so it is cleared
        // first to drop contacts left by other tests.
        Robolectric.setupContentProvider(LoanRequestBase.PhoneBook.class, ContactsContract.AUTHORITY);
        LoanRequestBase.PhoneBook.rows.clear();
        LoanRequestBase.PhoneBook.rows.add(new String[]{"李四", "13900000009"});
        UserLoginActivity login = openLoginOnStubServer();
        tap(login, R.id.tv_register);
        UserRegisterActivity register = AppDriver.follow(login);
        type(register, R.id.et_mobile_number, "13800000002");
        tap(register, R.id.btn_get_verification_code);
        // The button stops being clickable once a code has been requested, and the test waits for
        // that before reading the code from the stub state.
        AppDriver.waitUntil(() -> !register.findViewById(R.id.btn_get_verification_code).isClickable());
        type(register, R.id.et_verification_code, state.getLastSmsCode("13800000002"));
        type(register, R.id.et_password, "secret2");
        // The licence box starts checked, so registration goes ahead without a tap on it.
        assertTrue(((CheckBox) register.findViewById(R.id.cb_agree_to_license)).isChecked());
        tap(register, R.id.btn_user_register);
        AppDriver.waitUntil(() -> MiaApplication.userSession != null);

        // After registration the app asks whether to sync contacts; the positive button is tapped
        // and the identity page follows.
        AlertDialog syncQuestion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("友情提示", shadowOf(syncQuestion).getTitle().toString());
        assertEquals("不允许", syncQuestion.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        syncQuestion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(register::isFinishing);
        assertTrue(AppDriver.follow(register) instanceof UserVerifyNameAndIdNumberActivity);

        User user = state.findUserByMobile("13800000002");
        assertEquals("secret2", user.password);
        assertFalse(user.verified);
        // Contacts reach the stub server after the identity page opens, so the test waits for them
        // before reading the first one.
        AppDriver.waitUntil(() -> !user.contacts.isEmpty());
        assertEquals("李四", user.contacts.get(0)[0]);
        assertEquals("13900000009", user.contacts.get(0)[1]);
    }

    @Test
    public void verifiedUserLogsInToMainPageAndRegistersForPush() {
        AppDriver.open(LaunchPageActivity.class); // the launch page starts the push service
        User user = state.createVerifiedUser("13800000003", "secret3", "张三", "110101199001011234");
        Configuration.PASSWORD_MIN_LENGTH = -1; // as at a new start, before the config is fetched
        Activity main = logIn("13800000003", "secret3");
        assertTrue(main instanceof MainPageActivity);
        assertEquals("张三", text(main, R.id.tv_user_name));
        // The login flow has replaced the -1 with the stub server's minimum of 6.
        assertEquals(6, Configuration.PASSWORD_MIN_LENGTH);
        AppDriver.waitUntil(() -> user.clientId != null);
        // The push client id stored on the stub user must match the one the push SDK reports for
        // this context.
        assertEquals(PushManager.getInstance().getClientid(main), user.clientId);
    }

    @Test
    public void forgottenPasswordIsResetWithSmsCodeThenTheNewOneLogsIn() {
        User user = state.createVerifiedUser("13800000004", "oldpass", "王五", "110101199001011234");
        UserLoginActivity login = openLoginOnStubServer();
        tap(login, R.id.tv_forget_password);
        UserForgetPasswordActivity reset = AppDriver.follow(login);
        type(reset, R.id.et_mobile_number, "13800000004");
        tap(reset, R.id.btn_get_verification_code);
        // Here the test waits for the code to appear in the stub state itself.
        AppDriver.waitUntil(() -> state.getLastSmsCode("13800000004") != null);
        type(reset, R.id.et_verification_code, state.getLastSmsCode("13800000004"));
        type(reset, R.id.et_new_password, "newpass4");
        tap(reset, R.id.btn_password_reset);
        assertEquals("重置密码成功，请登录", awaitDialogMessage());
        confirmDialog();
        // OK on the success dialog finishes the reset screen and leaves the login page open for
        // the new password.
        assertTrue(reset.isFinishing());
        assertEquals("newpass4", user.password);

        submitLogin(login, "13800000004", "newpass4");
        AppDriver.waitUntil(() -> MiaApplication.userSession != null);
        assertTrue(AppDriver.follow(login) instanceof MainPageActivity);
    }

    @Test
    public void unverifiedUserLogsInToIdentityPageAndVerifiesNameAndIdNumber() {
        User user = state.createVerifiedUser("13800000005", "secret5", "", null);
        user.verified = false; // registered, identity not verified yet
        Activity identity = logIn("13800000005", "secret5");
        assertTrue(identity instanceof UserVerifyNameAndIdNumberActivity);
        type(identity, R.id.et_real_name, "赵六");
        // A lowercase final x is accepted; the last assertion shows the stub server storing it as
        // an uppercase X.
        type(identity, R.id.et_id_number, "11010119900101123x");
        tap(identity, R.id.btn_confirm);
        AppDriver.waitUntil(identity::isFinishing);
        assertTrue(AppDriver.follow(identity) instanceof MainPageActivity);
        assertEquals(UserVerificationType.VERIFIED, MiaApplication.userSession.userVerificationType);
        assertTrue(user.verified);
        assertEquals("赵六", user.name);
        assertEquals("11010119900101123X", user.idNumber);
    }

    @Test
    public void serviceContractOpensFromRegisterPageAndShowsTheServersContract() throws Exception {
        UserLoginActivity login = openLoginOnStubServer();
        tap(login, R.id.tv_register);
        Activity register = AppDriver.follow(login);
        tap(register, R.id.tv_service_contract);
        Activity contract = AppDriver.follow(register);
        assertTrue(contract instanceof ServiceContractActivity);
        // The WebView's last loaded URL must be the contract path on the stub server, and a direct
        // fetch of it must contain the contract text.
        String url = shadowOf((WebView) contract.findViewById(R.id.wv_service_contract)).getLastLoadedUrl();
        assertEquals(MiaApplication.miaHome + "/webapp/contract/service-contract/current", url);
        assertTrue(fetch(url, null).contains("用户服务协议"));
    }
}
