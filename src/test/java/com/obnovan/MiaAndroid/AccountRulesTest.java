/*
 * Checks the input rules the account screens apply and the refusals they show, against a stub
 * server whose state the tests seed directly. The first two tests run InputChecker on a lone
 * EditText through refusal(), which returns the toast that the check leaves behind. The other
 * tests drive real screens with the base class helpers and AppDriver. They assert the message
 * shown and also that nothing else moved: no session, no SMS code, an unchanged stub password, or
 * a screen left open.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.obnovan.MiaAndroid.activities.ChangePasswordActivity;
import com.obnovan.MiaAndroid.activities.UserLoginActivity;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.models.DrawerMenuItemType;
import com.obnovan.MiaAndroid.models.InputCheckItem;
import com.obnovan.MiaAndroid.models.InputChecker;
import com.obnovan.MiaAndroid.models.UserVerificationType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.obnovan.MiaAndroid.models.InputCheckItem.InputType.IDENTITY_NUMBER;
import static com.obnovan.MiaAndroid.models.InputCheckItem.InputType.MOBILE_NUMBER;
import static com.obnovan.MiaAndroid.models.InputCheckItem.InputType.NAME;
import static com.obnovan.MiaAndroid.models.InputCheckItem.InputType.NEW_PASSWORD;
import static com.obnovan.MiaAndroid.models.InputCheckItem.InputType.PASSWORD_TO_LOGIN;
import static com.obnovan.MiaAndroid.models.InputCheckItem.InputType.VERIFICATION_CODE;

import stubserver.StubState.User;

/** The input checks and the refusals the account screens rest on. */
public class AccountRulesTest extends AccountTestBase {

    @Test
    public void mobileNumberPasswordAndCodeChecks() {
        // A ten-digit number and an eleven-digit one starting with 2 get the same message, so both
        // the length and the first digit matter; 13800000000 passes.
        assertEquals("请输入11位有效手机号码", refusal(MOBILE_NUMBER, "1380000000"));
        assertEquals("请输入11位有效手机号码", refusal(MOBILE_NUMBER, "23800000000"));
        assertNull(refusal(MOBILE_NUMBER, "13800000000"));
        // PASSWORD_MIN_LENGTH is a shared static, so it is saved here and restored in finally,
        // which keeps the 8 out of later tests even when an assertion fails.
        int fromConfig = Configuration.PASSWORD_MIN_LENGTH;
        Configuration.PASSWORD_MIN_LENGTH = 8; // the length comes from the server's config
        try {
            // With the minimum at 8, seven characters are refused and exactly eight pass, and the
            // message carries the configured number.
            assertEquals("为了您的账户安全，请设置8位以上密码", refusal(NEW_PASSWORD, "1234567"));
            assertNull(refusal(NEW_PASSWORD, "12345678"));
        } finally {
            Configuration.PASSWORD_MIN_LENGTH = fromConfig;
        }
        // An empty login password is refused, and a code needs exactly six digits: five are
        // refused and six pass.
        assertEquals("请输入密码", refusal(PASSWORD_TO_LOGIN, ""));
        assertEquals("请正确输入6位验证码", refusal(VERIFICATION_CODE, "12345"));
        assertNull(refusal(VERIFICATION_CODE, "123456"));
    }

    @Test
    public void chineseNameAndIdNumberChecks() {
        assertEquals("请输入真实姓名", refusal(NAME, ""));
        // Latin letters mixed into a name are refused, while a four-character Chinese name passes.
        assertEquals("请输入合法汉字", refusal(NAME, "张San"));
        assertNull(refusal(NAME, "欧阳娜娜"));
        // Seventeen characters, a final Y and a letter in the middle are all refused, while a
        // lowercase x in the last place passes.
        assertEquals("请输入18位有效身份证号码", refusal(IDENTITY_NUMBER, "11010119900101123"));
        assertEquals("请输入18位有效身份证号码", refusal(IDENTITY_NUMBER, "11010119900101123Y"));
        assertEquals("请输入18位有效身份证号码", refusal(IDENTITY_NUMBER, "1101011990A101123X"));
        assertNull(refusal(IDENTITY_NUMBER, "11010119900101123x"));
    }

    @Test
    public void loginShowsTheServersMessageForAWrongPasswordAndRefusesABadNumberBeforeAnyRequest() {
        // createVerifiedUser seeds the stub server's state before the login page opens, so the
        // wrong password below reaches a real account.
        state.createVerifiedUser("13800000051", "secret1", "张三", "110101199001011234");
        UserLoginActivity login = openLoginOnStubServer();
        submitLogin(login, "13800000051", "wrong1");
        // The dialog carries the stub server's reply text, and no session is set after the
        // refusal.
        assertEquals("用户密码无效", awaitDialogMessage());
        assertNull(MiaApplication.userSession);
        confirmDialog();

        // The latest dialog is remembered so that any loading dialog opened by a request would
        // show up as a different one.
        Dialog last = ShadowDialog.getLatestDialog();
        submitLogin(login, "1380000005", "secret1");
        assertEquals("请输入11位有效手机号码", ShadowToast.getTextOfLatestToast());
        assertSame(last, ShadowDialog.getLatestDialog()); // no loading dialog: nothing was sent
        // No next screen was started either.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aRegisteredNumberGetsNoRegistrationCode() {
        state.createVerifiedUser("13800000052", "secret1", "张三", "110101199001011234");
        UserLoginActivity login = openLoginOnStubServer();
        tap(login, R.id.tv_register);
        Activity register = AppDriver.follow(login);
        type(register, R.id.et_mobile_number, "13800000052");
        tap(register, R.id.btn_get_verification_code);
        assertEquals("手机号码已存在", awaitDialogMessage());
        // No SMS code was recorded for the number, so the stub server sent nothing to an account
        // that already exists.
        assertNull(state.getLastSmsCode("13800000052"));
    }

    @Test
    public void anIdentityTheServerCannotVerifyKeepsTheIdentityPage() {
        // An empty name, a null ID number and verified cleared give a registered but unverified
        // user, so logIn lands on the identity page.
        User user = state.createVerifiedUser("13800000053", "secret1", "", null);
        user.verified = false;
        Activity identity = logIn("13800000053", "secret1");
        // A one-character name that the stub server will not verify.
        type(identity, R.id.et_real_name, "赵");
        type(identity, R.id.et_id_number, "110101199001011234");
        tap(identity, R.id.btn_confirm);
        assertEquals("无法验证您的姓名和身份证号，请修正并重新尝试！", awaitDialogMessage());
        assertFalse(identity.isFinishing());
        assertEquals(UserVerificationType.UNVERIFIED, MiaApplication.userSession.userVerificationType);
    }

    @Test
    public void passwordChangeRefusesAMismatchedConfirmationAndAWrongCurrentPassword() {
        User me = state.createVerifiedUser("13800000054", "secret1", "张三", "110101199001011234");
        Activity settings = openFromDrawer(logIn("13800000054", "secret1"), DrawerMenuItemType.SETTINGS);
        tap(settings, R.id.tv_security_setting);
        ChangePasswordActivity change = AppDriver.follow(settings);
        type(change, R.id.et_current_password, "secret1");
        type(change, R.id.et_new_password, "secret2");
        type(change, R.id.et_new_password_confirm, "secret3");
        tap(change, R.id.btn_change_password);
        // A confirmation that differs from the new password is refused with a toast, not a dialog.
        assertEquals("新密码两次输入不一致", ShadowToast.getTextOfLatestToast());

        // Only the current password and the confirmation are retyped; the new password field still
        // holds secret2 from the first try.
        type(change, R.id.et_current_password, "wrong1");
        type(change, R.id.et_new_password_confirm, "secret2");
        tap(change, R.id.btn_change_password);
        assertEquals("用户密码无效", awaitDialogMessage());
        assertFalse(change.isFinishing());
        // The stub user's password is still secret1, so the server changed nothing.
        assertEquals("secret1", me.password);
    }

    /** The toast a field with the input gets from InputChecker, or null when it passes. */
    private static String refusal(InputCheckItem.InputType type, String input) {
        // The reset comes first, so the latest toast cannot be a leftover from an earlier call
        // that would hide a pass.
        ShadowToast.reset();
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setText(input);
        boolean valid = new InputChecker().addCheckItem(new InputCheckItem(field, type))
                .allItemsAreValid(RuntimeEnvironment.getApplication());
        // Ties the boolean result to the toast: a refusal must return false and show a message,
        // and a pass must show none.
        assertEquals(valid, ShadowToast.getTextOfLatestToast() == null);
        return ShadowToast.getTextOfLatestToast();
    }
}
