package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.OverdueLoansActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubState;

/** Which status text and buttons each relation and status gets on the loan detail, and what the overdue banner counts. */
public class LoanDetailRulesTest extends SocialBase {

    /**
     * Opens the detail of a loan in the session and checks its status text and its two buttons
     * (null: hidden); when opens is given, taps the second button and checks the screen it opens
     * (simple class name) or the toast it shows.
     */
    private void check(String loan, String status, String button1, String button2, String opens) {
        // The detail is picked by the loan's position in the session list, so the loan must
        // already have been loaded by logInToFeed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoanDetailActivity.class)
                .putExtra("com.obnovan.MiaAndroid.LoanRequestPosition", indexInSession(loan));
        LoanDetailActivity detail = showDetail(AppDriver.<LoanDetailActivity>open(intent));
        assertEquals(status, text(detail, R.id.tv_status));
        assertButton(detail, R.id.btn1, button1, status);
        assertButton(detail, R.id.btn2, button2, status);
        if (opens != null) {
            // Clears earlier toasts, so a button that shows nothing cannot match a toast left over
            // from an earlier check.
            ShadowToast.reset();
            detail.findViewById(R.id.btn2).performClick();
            Intent next = shadowOf(detail).getNextStartedActivity();
            // Strips the package so opens can be a simple class name such as PayBackActivity. When
            // no screen was started, the latest toast is compared instead, as with the reminder
            // buttons.
            String shown = next != null ? next.getComponent().getClassName().replaceAll(".*\\.", "")
                    : ShadowToast.getTextOfLatestToast();
            // The status is passed as the failure message, so a failing assertion names the loan
            // case.
            assertEquals(status, opens, shown);
        }
    }

    private static void assertButton(LoanDetailActivity detail, int id, String label, String status) {
        TextView button = (TextView) detail.findViewById(id);
        // A null label means the button must be GONE; any label means VISIBLE with exactly that
        // text.
        assertEquals(status, label == null ? View.GONE : View.VISIBLE, button.getVisibility());
        if (label != null) {
            assertEquals(status, label, button.getText().toString());
        }
    }

    private String sent(StubState.User u, int amount, int days, String... to) {
        // Borrows with fixed words and sends to the listed recipients, returning the order id that
        // check looks up.
        String id = borrow(u, amount, days, "借款");
        send(u, id, to);
        return id;
    }

    @Test
    public void buttonsForEachRelationAndStatusBeforeThePaybackDay() {
        // Only borrowed, never sent, so the detail shows the just-created state with both cancel
        // and send buttons.
        String initiated = borrow(me, 1000, 30, "借款");
        String mySent = sent(me, 1000, 30);
        String myPartly = sent(me, 1000, 30);
        invest(friend, myPartly, 300);
        String myFunded = sent(me, 1000, 30);
        invest(friend, myFunded, 1000);
        String myFar = withdrawnLoan(me, friend, 1000, 30, "借款");
        // A 2-day term shows the two-days-left countdown. On a lent loan it also adds the
        // early-reminder button; the 30-day loans show neither.
        String myNear = withdrawnLoan(me, friend, 1000, 2, "借款");
        String myClosed = withdrawnLoan(me, friend, 1000, 30, "借款");
        // Called with a null amount here, after which the status reports the full 1000.00 as paid
        // back.
        payback(me, myClosed, null);
        String lentPartly = sent(friend, 1000, 30);
        invest(me, lentPartly, 300);
        String lentFunded = sent(friend, 1000, 30);
        invest(me, lentFunded, 1000);
        String lentFar = withdrawnLoan(friend, me, 1000, 30, "借款");
        String lentNear = withdrawnLoan(friend, me, 1000, 2, "借款");
        String lentClosed = withdrawnLoan(friend, me, 1000, 30, "借款");
        payback(friend, lentClosed, null);
        // Sent to ME by name, yet it gets the same text and button as lentPartly.
        String askedMe = sent(friend, 500, 30, ME);
        String helpedByOthers = sent(otherFriend, 500, 30);
        invest(friend, helpedByOthers, 500);
        logInToFeed();

        check(initiated, "借款请求已创建，请及时发送给好友", "取消借款", "发送给好友", null);
        check(mySent, "借款请求已发送，等待好友回复中", "取消借款", "发送给更多好友", null);
        check(myPartly, "借款还未筹满，发送给更多好友吧", null, "发送给更多好友", null);
        check(myFunded, "已收到借款，请及时提现", null, "提现", "WithdrawActivity");
        check(myFar, "等待还款中", null, "提前还款", "PayBackActivity");
        check(myNear, "等待还款中，还有2天到期", null, "提前还款", "PayBackActivity");
        check(myClosed, "您已成功还款1000.00元", null, null, null);
        check(lentPartly, "收到借款请求，快去帮助TA吧", null, "支持一下", "FundActivity");
        check(lentFunded, "您的借款已到达对方的米啊账户，等待对方提现中", null, null, null);
        check(lentFar, "等待对方还款中", null, null, null);
        check(lentNear, "等待对方还款中，还有2天到期", null, "提前提醒", "已发送提醒");
        check(lentClosed, "借款人成功还款1000.00元，为友谊干杯", null, null, null);
        check(askedMe, "收到借款请求，快去帮助TA吧", null, "支持一下", "FundActivity");
        check(helpedByOthers, "已有好友帮助TA", null, null, null);
    }

    @Test
    public void fromThePaybackDayButtonsTurnAndTheOverdueBannerCountsOwnLoansOnly() {
        // A sent but unfunded request; after the 8-day step the test expects it shown as expired.
        String myExpired = sent(me, 1000, 30);
        // The 8-day term equals the clock step, so its payback day is today. The 5-day term is
        // three days past.
        String myDueToday = withdrawnLoan(me, friend, 1000, 8, "借款");
        String myOverdue = withdrawnLoan(me, friend, 1000, 5, "借款");
        String lentDueToday = withdrawnLoan(friend, me, 1000, 8, "借款");
        String lentOverdue = withdrawnLoan(friend, me, 1000, 5, "借款");
        String lentPartlyPaid = withdrawnLoan(friend, me, 1000, 30, "借款");
        // Pays 100 of the 1000, which leaves the loan open as partly paid.
        payback(friend, lentPartlyPaid, "100");
        String myPartlyPaid = withdrawnLoan(me, friend, 1000, 30, "借款");
        payback(me, myPartlyPaid, "100");
        // The clock moves only after every loan exists, so all terms count from the same start.
        state.advanceClock(8 * StubState.DAY);
        MainPageActivity main = logInToFeed();

        check(myExpired, "筹款已过期", null, null, null);
        check(myDueToday, "还款日已到，请及时还款", null, "还款", "PayBackActivity");
        check(myOverdue, "借款已逾期，请立刻还款", null, "立刻还款", "PayBackActivity");
        check(lentDueToday, "还款日已到", null, "提醒还款", "已发送提醒");
        check(lentOverdue, "借款已逾期，米啊正在奋力催还中", null, "逾期提醒", "已发送提醒");
        check(lentPartlyPaid, "借款人已部分还款", null, null, null);
        check(myPartlyPaid, "已部分还款，请按时还清剩余借款", null, "提前还款", "PayBackActivity");

        TextView reminder = (TextView) main.findViewById(R.id.tv_overdue_loans_reminder);
        AppDriver.waitUntil(() -> reminder.getVisibility() == View.VISIBLE);
        // Two own loans are counted, the one due today and the overdue one. The lent loans and
        // myPartlyPaid, whose day is still ahead, are left out.
        assertEquals("您有2笔筹款需要立刻还款！", reminder.getText().toString());
        reminder.performClick();
        assertEquals(OverdueLoansActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
