package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.resources.PaymentDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

import stubserver.StubState;
import stubserver.StubState.User;

/**
 * Shared steps of the money tests: other users' doings seeded through the stand-in server's own
 * routes (HTTP with that user's token), and the app's payment dialog driven as a user would.
 */
public abstract class MoneyTestBase extends ServerTestBase {
    protected static final String PASSWORD = "secret1";

    protected User user(String mobile, String name) {
        return state.createVerifiedUser(mobile, PASSWORD, name, "11010119900101" + mobile.substring(7));
    }

    /** Binds a card as the user would: send the bank's SMS, then confirm it. */
    protected long bindCard(User u, String bankCode, String number) throws Exception {
        api(u, "bankAccount/bindCardSendSms", "bankCode", bankCode, "accountNumber", number, "mobileNumber", u.mobile);
        JsonObject reply = api(u, "bankAccount/bindCardVerifySms", "bankCode", bankCode, "accountNumber", number,
                "mobileNumber", u.mobile, "verificationCode", state.getLastSmsCode(u.mobile));
        JsonArray cards = reply.getAsJsonArray("bankAccounts");
        return cards.get(cards.size() - 1).getAsJsonObject().get("accountId").getAsLong();
    }

    /** Creates a loan request and sends it to the given friends' numbers; returns its order id. */
    protected String loan(User borrower, int amount, int days, String... friends) throws Exception {
        String orderId = api(borrower, "order/create", "amount", amount, "rate", "0.1200",
                "paybackTime", state.now() + days * StubState.DAY, "description", "周转一下，月底还",
                "paybackMethod", "L").get("orderId").getAsString();
        JsonArray contacts = new JsonArray();
        for (String mobile : friends) {
            JsonObject contact = new JsonObject();
            contact.addProperty("name", "朋友");
            contact.addProperty("mobile", mobile);
            contacts.add(contact);
        }
        api(borrower, "order/send", "orderId", orderId, "contacts", contacts);
        return orderId;
    }

    /** A payment through the routes: init, the provider's SMS, the code back. */
    protected void pay(User u, String initRoute, String orderId, Object... more) throws Exception {
        Object[] kv = new Object[more.length + 4];
        kv[0] = "orderId";
        kv[1] = orderId;
        kv[2] = "accountId";
        kv[3] = state.getBankAccounts(u.userId).get(0).accountId;
        System.arraycopy(more, 0, kv, 4, more.length);
        String session = api(u, initRoute, kv).get("paymentSessionId").getAsString();
        api(u, "order/paySendSms", "orderId", orderId, "paymentSessionId", session);
        api(u, "order/payVerifySms", "orderId", orderId, "paymentSessionId", session,
                "verificationCode", state.getLastPaymentSmsCode());
    }

    protected StubState.Order order(String orderId) {
        return state.getOrder(orderId);
    }

    // ---- the app ----

    protected MainPageActivity logInAs(User u) {
        MainPageActivity main = logIn(u.mobile, PASSWORD);
        // The feed's loading dialog closes when feed/list has answered.
        AppDriver.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /** Taps the loan's card on the main page feed and waits for its detail to render. */
    protected LoanDetailActivity openLoan(MainPageActivity main, String orderId) {
        ListView feed = main.findViewById(R.id.xlv_loan_info_feeds);
        int index = indexInSession(orderId);
        feed.performItemClick(null, feed.getHeaderViewsCount() + 1 + index, 0);
        return followDetail(main);
    }

    protected LoanDetailActivity followDetail(Activity from) {
        LoanDetailActivity detail = AppDriver.follow(from);
        AppDriver.waitUntil(() -> detail.findViewById(R.id.tv_status) != null);
        return detail;
    }

    protected int indexInSession(String orderId) {
        for (int i = 0; i < MiaApplication.userSession.loanRequests.size(); i++) {
            if (orderId.equals(MiaApplication.userSession.loanRequests.get(i).id)) {
                return i;
            }
        }
        throw new AssertionError("loan " + orderId + " not in the session");
    }

    /** Waits for the payment dialog, asks for the SMS code and waits until it is sent. */
    protected PaymentDialog requestCode(Supplier<String> lastCode) {
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PaymentDialog);
        PaymentDialog dialog = (PaymentDialog) ShadowDialog.getLatestDialog();
        String before = lastCode.get();
        dialog.findViewById(R.id.btn_dialog_send_sms).performClick();
        AppDriver.waitUntil(() -> lastCode.get() != null && !lastCode.get().equals(before));
        return dialog;
    }

    protected static void enterCode(PaymentDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.et_dialog_verification_code)).setText(code);
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
    }

    /** The whole dialog: ask for the code, type the one that arrives, confirm. */
    protected void confirmInDialog(Supplier<String> lastCode) {
        enterCode(requestCode(lastCode), lastCode.get());
    }

    /** Waits for the app's own alert dialog (layout_alert_dialog), taps its OK, returns its message. */
    protected static String awaitAlert() {
        AppDriver.waitUntil(() -> alert() != null);
        String message = alert();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(alert() == null);
        return message;
    }

    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_alert_message);
        return message != null && dialog.isShowing() ? message.getText().toString() : null;
    }
}
