/*
 * Tests the main feed seen by the logged-in user: loan cards and the banner, pull-to-refresh, the
 * overdue reminder, the unread dot and the drawer menu. It also covers the profile, loan-request
 * and customer-service entries, and likes on a card. Each test seeds the test server through the
 * inherited helpers (borrow, send, invest, withdrawnLoan) before calling logInToFeed, so the
 * feed's first load already sees that data. Screens a tap starts are opened with AppDriver.follow
 * on the main page.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.activities.LoanRequestActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.MyLoanAndInvestmentActivity;
import com.obnovan.MiaAndroid.activities.NotificationCenterActivity;
import com.obnovan.MiaAndroid.activities.OperationWebPageActivity;
import com.obnovan.MiaAndroid.activities.SendFeedbackActivity;
import com.obnovan.MiaAndroid.activities.SettingsActivity;
import com.obnovan.MiaAndroid.activities.UserProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubserver.StubState;

public class FeedTest extends SocialBase {

    /** Lets a second pass and draws the screen, as the phone does frame by frame (drawer slides). */
    private static void drawFrames(android.app.Activity a) {
        // A 10×10 bitmap is enough because the pixels drawn are never read. Only the draw and
        // layout work matters.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
        // Three rounds of 500 ms let the drawer's slide finish before isDrawerOpen is checked.
        for (int i = 0; i < 3; i++) {
            AppDriver.runFor(Duration.ofMillis(500));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void feedShowsBannerAndLoanCards_pullToRefreshBringsNewRequests() {
        // The friend's loan is sent to ME before login, so the first feed load shows it as the
        // only card.
        send(friend, borrow(friend, 2000, 30, "装修房子，借两千"), ME);
        MainPageActivity main = logInToFeed();

        View banner = feed(main).findViewById(R.id.oacv_operation_activity_card);
        // The test server offers one operation banner, so the pager holds one page.
        assertEquals(1, ((android.support.v4.view.ViewPager) banner.findViewById(R.id.vp_banner)).getAdapter().getCount());
        assertEquals(1, cards(main).size());
        View card = cards(main).get(0);
        assertEquals("李四", text(card, R.id.itv_loaner_name));
        assertEquals("装修房子，借两千", text(card, R.id.tv_words_for_friends));
        // The rate is shown with two decimals, and funding reads 0% because nobody has invested
        // yet.
        assertEquals("年化利率10.00%", text(card, R.id.tv_yearly_interest));
        assertEquals("已筹集0%", text(card, R.id.tv_funded_percentage));

        // Sent with no recipients named; after the refresh the test expects it as a second card,
        // placed first, so the newest request heads the feed.
        send(otherFriend, borrow(otherFriend, 500, 20, "交房租"));
        // onRefresh is called directly, as the pull gesture's listener would call it. The wait
        // then polls until the second card is on screen.
        main.onRefresh();
        AppDriver.waitUntil(() -> cards(main).size() == 2);
        assertEquals("王五", text(cards(main).get(0), R.id.itv_loaner_name));
    }

    @Test
    public void bannerOpensItsWebPage() throws Exception {
        MainPageActivity main = logInToFeed();
        feed(main).findViewById(R.id.vp_banner).performClick();
        OperationWebPageActivity page = AppDriver.follow(main);

        assertEquals("朋友借款指南", page.getTitle().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.wv_operation)).getLastLoadedUrl();
        // The page URL is built on the test server's port, and fetching it over HTTP shows that
        // the server really serves that page.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/webapp/activity/1", url);
        assertTrue(httpGet(url).contains("朋友借款指南"));
    }

    @Test
    public void overdueBannerCountsOwnOverdueLoanAndOpensIt() {
        withdrawnLoan(me, friend, 1000, 10, "买电脑");
        // The loan runs 10 days, so moving the clock 12 days puts its payback day two days behind.
        // The reminder then counts one loan.
        state.advanceClock(12 * StubState.DAY);
        MainPageActivity main = logInToFeed();

        TextView reminder = (TextView) main.findViewById(R.id.tv_overdue_loans_reminder);
        // The reminder starts hidden and becomes visible only once the main page's overdue data
        // has arrived, hence the wait.
        AppDriver.waitUntil(() -> reminder.getVisibility() == View.VISIBLE);
        assertEquals("您有1笔筹款需要立刻还款！", reminder.getText().toString());
        reminder.performClick();
        LoanDetailActivity detail = AppDriver.follow(main);
        // The status view exists only once the detail has loaded its content, so the test waits
        // for it before reading the text.
        AppDriver.waitUntil(() -> detail.findViewById(R.id.tv_status) != null);
        assertEquals("借款已逾期，请立刻还款", text(detail, R.id.tv_status));
    }

    @Test
    public void unreadDotAndDrawerRowsOpenTheirScreens() {
        String mine = borrow(me, 800, 15, "修车");
        send(me, mine);
        // The friend comments on my own sent loan, which gives me one unread notification. That
        // notification drives the dot here and the count of 1 on the message-center row below.
        api(friend, "comment/create", "orderId", mine, "content", "加油", "isAnonymous", false);
        MainPageActivity main = logInToFeed();

        AppDriver.waitUntil(() -> main.findViewById(R.id.iv_unread_notification_prompt).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.iv_navigation_drawer).performClick();
        // The click only starts the drawer's slide; drawFrames lets it run so the drawer counts as
        // open.
        drawFrames(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.dl_drawer_menu)).isDrawerOpen(main.findViewById(R.id.ll_drawer)));
        assertEquals("张三", text(main, R.id.tv_user_name));

        ListView menu = (ListView) main.findViewById(R.id.lv_drawer_menu);
        String[] titles = {"我的借贷", "消息中心", "系统设置", "反馈意见"};
        Class<?>[] screens = {MyLoanAndInvestmentActivity.class, NotificationCenterActivity.class,
                SettingsActivity.class, SendFeedbackActivity.class};
        assertEquals(4, menu.getCount());
        for (int i = 0; i < 4; i++) {
            View row = menu.getChildAt(i);
            assertEquals(titles[i], text(row, R.id.tv_drawer_menu_item_text));
            // Only the message-center row (index 1) shows its indicator; the other rows keep it
            // GONE.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.tv_notification_indicator).getVisibility());
            menu.performItemClick(row, i, i);
            // Each row must start the screen at the same index in screens. Taking the intent off
            // the list keeps the next pass from seeing it.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals("1", text(menu.getChildAt(1), R.id.tv_notification_indicator));
    }

    @Test
    public void ownProfileBorrowingAndCallingCustomerService() {
        MainPageActivity main = logInToFeed();

        main.findViewById(R.id.ll_user_info).performClick();
        UserProfileActivity profile = AppDriver.follow(main);
        AppDriver.waitUntil(() -> profile.findViewById(R.id.tv_user_name) != null);
        assertEquals("张三", text(profile, R.id.tv_user_name));

        main.findViewById(R.id.et_request_loan).performClick();
        assertTrue(AppDriver.follow(main) instanceof LoanRequestActivity);

        main.findViewById(R.id.tv_customer_service_tel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("400-000-0000", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirm click's queued work run, so the call intent has been started and the
        // dialog closed before the checks.
        AppDriver.runFor(Duration.ZERO);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent carries the same number the dialog showed, as a tel: URI.
        assertEquals("tel:400-000-0000", call.getData().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void likeAndUnlikeFromFeedCard() {
        String loan = borrow(friend, 2000, 30, "装修房子");
        send(friend, loan, ME);
        MainPageActivity main = logInToFeed();
        TextView likes = (TextView) cards(main).get(0).findViewById(R.id.tv_likes);
        // The same helper is used from the detail screen in LoanDetailTest, so a card and the
        // detail are held to the same like behaviour.
        likeThenUnlike(likes, loan);
    }
}
