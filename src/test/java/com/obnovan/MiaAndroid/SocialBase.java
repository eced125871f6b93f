package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.models.LoanRequest;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubState;

/**
 * Users and loans made through the stand-in server's own routes, as their owners' apps would have
 * made them: me (the user who logs in through the app), and two friends.
 */
@Config(qualifiers = "w360dp-h2400dp")
public abstract class SocialBase extends ServerTestBase {
    protected static final String ME = "13800000001", FRIEND = "13900000002", OTHER_FRIEND = "13700000003";
    protected StubState.User me, friend, otherFriend;

    @Before
    public void createUsers() {
        me = state.createVerifiedUser(ME, "secret1", "张三", "110101199001011234");
        friend = state.createVerifiedUser(FRIEND, "secret2", "李四", "110101199202022345");
        otherFriend = state.createVerifiedUser(OTHER_FRIEND, "secret3", "王五", "110101199303033456");
    }

    /** Logs me in through the app and waits until the feed (banner row and cards) is on screen. */
    protected MainPageActivity logInToFeed() {
        MainPageActivity main = logIn(ME, "secret1");
        ListView list = feed(main);
        AppDriver.waitUntil(() -> loadingGone(main) && list.getCount() > 2 && !list.isLayoutRequested()
                && list.getChildCount() > 1);
        return main;
    }

    protected static ListView feed(Activity main) {
        return (ListView) main.findViewById(R.id.xlv_loan_info_feeds);
    }

    protected static boolean loadingGone(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing();
    }

    /** A loan request made (not yet sent) by the user, due in the given days. */
    protected String borrow(StubState.User u, int amount, int days, String words) {
        return api(u, "order/create", "amount", amount, "rate", "0.1000",
                "paybackTime", state.now() + days * StubState.DAY, "description", words,
                "paybackMethod", "L").get("orderId").getAsString();
    }

    /** Sends the request, to the given mobile numbers if any. */
    protected void send(StubState.User u, String orderId, String... mobiles) {
        JsonArray contacts = new JsonArray();
        for (String m : mobiles) {
            JsonObject c = new JsonObject();
            c.addProperty("name", m);
            c.addProperty("mobile", m);
            contacts.add(c);
        }
        api(u, "order/send", "orderId", orderId, "contacts", contacts);
    }

    /** Binds a bank card for the user with the SMS code the bank sends; returns its account id. */
    protected long card(StubState.User u) {
        String mobile = u.mobile;
        String number = "62220200" + mobile.substring(3);
        api(u, "bankAccount/bindCardSendSms", "bankCode", "ICBC", "accountNumber", number, "mobileNumber", mobile);
        JsonArray accounts = api(u, "bankAccount/bindCardVerifySms", "bankCode", "ICBC", "accountNumber", number,
                "mobileNumber", mobile, "verificationCode", state.getLastSmsCode(mobile)).getAsJsonArray("bankAccounts");
        return accounts.get(accounts.size() - 1).getAsJsonObject().get("accountId").getAsLong();
    }

    /** Confirms a started payment with the SMS code the payment provider sends. */
    private void confirm(StubState.User u, String orderId, JsonObject init) {
        String session = init.get("paymentSessionId").getAsString();
        api(u, "order/paySendSms", "orderId", orderId, "paymentSessionId", session);
        api(u, "order/payVerifySms", "orderId", orderId, "paymentSessionId", session,
                "verificationCode", state.getLastPaymentSmsCode());
    }

    protected void invest(StubState.User u, String orderId, int amount) {
        long account = card(u);
        confirm(u, orderId, api(u, "order/fundInit", "orderId", orderId, "accountId", account, "amount", amount));
    }

    protected void withdraw(StubState.User u, String orderId) {
        long account = card(u);
        confirm(u, orderId, api(u, "order/withdrawInit", "orderId", orderId, "accountId", account));
    }

    /** The borrower pays back the given amount, or all that is owed now when amount is null. */
    protected void payback(StubState.User u, String orderId, String amount) {
        String owed = api(u, "order/fetch", "orderId", orderId).getAsJsonObject("orderStats")
                .get("currentPrincipalAndInterest").getAsString();
        long account = card(u);
        confirm(u, orderId, api(u, "order/paybackInit", "orderId", orderId, "accountId", account,
                "amount", amount != null ? amount : owed));
    }

    /** A loan of the user, sent, fully funded by the lender and withdrawn. */
    protected String withdrawnLoan(StubState.User u, StubState.User lender, int amount, int days, String words) {
        String id = borrow(u, amount, days, words);
        send(u, id);
        invest(lender, id, amount);
        withdraw(u, id);
        return id;
    }

    /** The loan cards on screen, top first. */
    protected static List<View> cards(Activity main) {
        List<View> cards = new ArrayList<View>();
        ListView list = feed(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i).findViewById(R.id.licv_loan_info_card);
            if (card != null) {
                cards.add(card);
            }
        }
        return cards;
    }

    /** A tap on the count likes the loan (red heart, 1, the server agrees); a second takes it back. */
    protected void likeThenUnlike(TextView likes, String loan) {
        assertEquals("0", likes.getText().toString());
        assertHeart(likes, R.drawable.heart_inactive);

        likes.performClick();
        AppDriver.waitUntil(() -> likes.getText().toString().equals("1"));
        assertHeart(likes, R.drawable.heart_active);
        assertTrue(api(me, "like/fetch", "orderId", loan).has("likeId"));

        likes.performClick();
        AppDriver.waitUntil(() -> likes.getText().toString().equals("0"));
        assertHeart(likes, R.drawable.heart_inactive);
        assertFalse(api(me, "like/fetch", "orderId", loan).has("likeId"));
    }

    /** The heart drawn left of a like count is the given drawable. */
    protected static void assertHeart(TextView likes, int drawable) {
        assertEquals(drawable, shadowOf(likes.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    protected String httpGet(String url) throws java.io.IOException {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps the card of the loan on the main page and waits for its detail to show. */
    protected LoanDetailActivity openDetail(MainPageActivity main, String orderId) {
        ListView list = feed(main);
        int position = list.getHeaderViewsCount() + 1 + indexInSession(orderId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        return showDetail(AppDriver.follow(main));
    }

    protected static LoanDetailActivity showDetail(LoanDetailActivity detail) {
        AppDriver.waitUntil(() -> detail.findViewById(R.id.tv_status) != null && loadingGone(detail));
        return detail;
    }

    protected static int indexInSession(String orderId) {
        List<LoanRequest> loans = MiaApplication.userSession.loanRequests;
        for (int i = 0; i < loans.size(); i++) {
            if (loans.get(i).id.equals(orderId)) {
                return i;
            }
        }
        return -1;
    }
}
