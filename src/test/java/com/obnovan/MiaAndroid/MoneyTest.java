/*
 * Runs each money flow through the app's screens: binding and unbinding a card, investing in a
 * friend's loan, withdrawing raised funds, paying back with interest, browsing one's loans and
 * investments, opening overdue loans and the payback history. Other users' steps are seeded
 * through MoneyTestBase helpers (user, bindCard, loan, pay) that call the server's routes
 * directly. The server clock is advanced to reach later states. Only the logged-in user's steps go
 * through the UI. The tests check the screen text and, where the flow changes data, the server's
 * record of the same card or order.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.obnovan.MiaAndroid.activities.BankCardInfoActivity;
import com.obnovan.MiaAndroid.activities.BindCardActivity;
import com.obnovan.MiaAndroid.activities.FundActivity;
import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.MiaDevelopmentActivity;
import com.obnovan.MiaAndroid.activities.MyBankCardsActivity;
import com.obnovan.MiaAndroid.activities.MyLoanAndInvestmentActivity;
import com.obnovan.MiaAndroid.activities.OverdueLoansActivity;
import com.obnovan.MiaAndroid.activities.PayBackActivity;
import com.obnovan.MiaAndroid.activities.PaybackHistoryActivity;
import com.obnovan.MiaAndroid.activities.PaymentSuccessActivity;
import com.obnovan.MiaAndroid.activities.SettingsActivity;
import com.obnovan.MiaAndroid.activities.WithdrawActivity;
import com.obnovan.MiaAndroid.activities.WithdrawSuccessActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.models.BankAccount;
import com.obnovan.MiaAndroid.resources.TabWithIndicator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubState;
import stubserver.StubState.User;

/** The money jobs, each from the screen a user starts it on, against the stand-in server. */
public class MoneyTest extends MoneyTestBase {

    @Test
    public void bindCardWithTheBanksSmsCode() {
        User me = user("13800000001", "张三");
        MyBankCardsActivity cards = openMyBankCards(logInAs(me));
        // A freshly created user starts with no cards in the list.
        assertEquals(0, ((ListView) cards.findViewById(R.id.lv_bank_card_list)).getAdapter().getCount());

        cards.findViewById(R.id.btn_bind_new_card).performClick();
        BindCardActivity bind = AppDriver.follow(cards);
        assertEquals("张三", text(bind, R.id.tv_session_user_name));
        ((Spinner) bind.findViewById(R.id.spn_select_bank)).setSelection(3);
        EditText number = bind.findViewById(R.id.et_bank_card_number);
        // Appending one character at a time, as typing does, exercises the field's per-keystroke
        // grouping into blocks of four.
        for (char c : "6222020000001234".toCharArray()) {
            number.append(String.valueOf(c));
        }
        assertEquals("6222 0200 0000 1234", number.getText().toString());
        ((EditText) bind.findViewById(R.id.et_bank_phone_number)).setText(me.mobile);
        bind.findViewById(R.id.btn_next_step).performClick();
        // The code is read from the server's record for this mobile, so the dialog is confirmed
        // with the code the bank step actually issued.
        confirmInDialog(() -> state.getLastSmsCode(me.mobile));

        AppDriver.waitUntil(bind::isFinishing);
        // The app keeps the card masked under the bank's display name, while the server holds the
        // bank code and the full number.
        BankAccount card = MiaApplication.userSession.bankAccounts.get(0);
        assertEquals("工商银行 6222********1234", card.bank.name + " " + card.cardNumber);
        StubState.BankAccount onServer = state.getBankAccounts(me.userId).get(0);
        assertEquals("ICBC 6222020000001234", onServer.bankCode + " " + onServer.accountNumber);
    }

    @Test
    public void myBankCardsListsShowsAndUnbindsACard() throws Exception {
        User me = user("13800000001", "张三");
        // The card is bound through the routes before the app logs in, so the app can only learn
        // of it from the server.
        bindCard(me, "CMB", "6225880000005678");
        MyBankCardsActivity cards = openMyBankCards(logInAs(me));
        ListView list = cards.findViewById(R.id.lv_bank_card_list);
        assertEquals(1, list.getAdapter().getCount());
        // With a null convertView, getView builds the row straight from the adapter without the
        // list being laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("招商银行 尾号5678", text(row, R.id.tv_bank_name) + " " + text(row, R.id.tv_bank_card_number_suffix));

        list.performItemClick(row, 0, 0);
        BankCardInfoActivity info = AppDriver.follow(cards);
        assertEquals("尾号 5678", text(info, R.id.tv_bank_card_number_suffix));
        // Unbinding starts from a menu item that opens a popup window, and the popup's button
        // sends the request.
        shadowOf(info).clickMenuItem(R.id.action_unbind_bank_card);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_unbind_bank_card).performClick();

        // The info screen finishes once the unbind is done; the card must then be gone from both
        // the session and the server.
        AppDriver.waitUntil(info::isFinishing);
        assertTrue(MiaApplication.userSession.bankAccounts.isEmpty());
        assertTrue(state.getBankAccounts(me.userId).isEmpty());
    }

    @Test
    public void investTheRemainderOfAFriendsLoan() throws Exception {
        User me = user("13800000001", "张三");
        User friend = user("13800000002", "李四");
        User other = user("13800000003", "王五");
        bindCard(me, "ICBC", "6222020000001234");
        bindCard(other, "BOC", "6216610000004321");
        // The friend's 1000 loan is sent to this user's mobile, and the third user funds 300 of it
        // through the routes, leaving 700.
        String orderId = loan(friend, 1000, 30, me.mobile);
        pay(other, "order/fundInit", orderId, "amount", 300);
        assertEquals(StubState.Status.PARTIALLY_FUNDED, order(orderId).status);

        LoanDetailActivity detail = openLoan(logInAs(me), orderId);
        assertEquals("收到借款请求，快去帮助TA吧 支持一下", text(detail, R.id.tv_status) + " " + text(detail, R.id.btn2));
        detail.findViewById(R.id.btn2).performClick();
        FundActivity fund = AppDriver.follow(detail);
        // The card line fills in asynchronously, so the wait is for the tail-number marker before
        // the line is read.
        AppDriver.waitUntil(() -> text(fund, R.id.tv_bank_card_info).contains("尾号"));
        assertEquals("工商银行 尾号1234", text(fund, R.id.tv_bank_card_info));
        // 300 of 1000 is 30%, with 700 left to raise.
        assertEquals("已完成30% 剩余￥700", text(fund, R.id.tv_funded_percentage) + " " + text(fund, R.id.tv_remaining_raising_amount));
        // The remainder toggle puts exactly the 700 still open into the amount field.
        fund.findViewById(R.id.tb_invest_remaining).performClick();
        assertEquals("700", text(fund, R.id.et_invest_amount));
        fund.findViewById(R.id.btn_next_step).performClick();
        // Payment codes are not keyed by mobile, so the supplier reads the server's last payment
        // code.
        confirmInDialog(state::getLastPaymentSmsCode);

        AppDriver.waitUntil(fund::isFinishing);
        PaymentSuccessActivity done = AppDriver.follow(fund);
        assertEquals("李四 ￥700", text(done, R.id.tv_receiver_name) + " " + text(done, R.id.tv_pay_amount));
        // Filling the remainder moves the order to FUNDED, with 700.00 recorded against this user.
        assertEquals(StubState.Status.FUNDED, order(orderId).status);
        assertEquals("700.00", order(orderId).fundedBy(me.userId).toPlainString());
    }

    @Test
    public void withdrawTheRaisedMoney() throws Exception {
        User me = user("13800000001", "张三");
        User friend = user("13800000002", "李四");
        bindCard(me, "ICBC", "6222020000001234");
        bindCard(friend, "BOC", "6216610000004321");
        String orderId = loan(me, 1000, 30, friend.mobile);
        // Only 600 of the 1000 is raised, and the withdrawable amount below is what was raised.
        pay(friend, "order/fundInit", orderId, "amount", 600);
        state.advanceClock(8 * StubState.DAY); // the raising window ends with 600 of the 1000

        LoanDetailActivity detail = openLoan(logInAs(me), orderId);
        assertEquals("已收到借款，请及时提现 提现", text(detail, R.id.tv_status) + " " + text(detail, R.id.btn2));
        detail.findViewById(R.id.btn2).performClick();
        WithdrawActivity withdraw = AppDriver.follow(detail);
        AppDriver.waitUntil(() -> text(withdraw, R.id.tv_bank_card_info).contains("尾号"));
        assertEquals("600.00", text(withdraw, R.id.tv_funded_amount));
        withdraw.findViewById(R.id.btn_next_step).performClick();
        confirmInDialog(state::getLastPaymentSmsCode);

        AppDriver.waitUntil(withdraw::isFinishing);
        WithdrawSuccessActivity done = AppDriver.follow(withdraw);
        assertEquals("￥600.00", text(done, R.id.tv_withdraw_amount));
        assertEquals(StubState.Status.WITHDRAWN, order(orderId).status);
        // Withdrawing stamps a withdraw time on the order.
        assertTrue(order(orderId).withdrawTime != null);
    }

    @Test
    public void payBackALoanWithItsInterest() throws Exception {
        User me = user("13800000001", "张三");
        User friend = user("13800000002", "李四");
        bindCard(me, "ICBC", "6222020000001234");
        bindCard(friend, "BOC", "6216610000004321");
        String orderId = loan(me, 1000, 30, friend.mobile);
        pay(friend, "order/fundInit", orderId, "amount", 1000);
        // The user withdraws through the routes, so the loan is already waiting for repayment when
        // the app opens it.
        pay(me, "order/withdrawInit", orderId);
        // Ten days pass, which sets the interest in the figures below.
        state.advanceClock(10 * StubState.DAY);

        LoanDetailActivity detail = openLoan(logInAs(me), orderId);
        assertEquals("等待还款中 提前还款", text(detail, R.id.tv_status) + " " + text(detail, R.id.btn2));
        detail.findViewById(R.id.btn2).performClick();
        PayBackActivity payBack = AppDriver.follow(detail);
        AppDriver.waitUntil(() -> text(payBack, R.id.tv_bank_card_info).contains("尾号"));
        // 1000 at 12% a year for 10 days: 1000 * 0.12 * 10 / 365 = 3.29
        assertEquals("￥1000.00 ￥3.29 ￥1003.29", text(payBack, R.id.tv_invested_amount) + " "
                + text(payBack, R.id.tv_current_interest) + " " + text(payBack, R.id.tv_now_to_close_total));
        payBack.findViewById(R.id.btn_next_step).performClick();
        confirmInDialog(state::getLastPaymentSmsCode);

        AppDriver.waitUntil(payBack::isFinishing);
        PaymentSuccessActivity done = AppDriver.follow(payBack);
        // The friend funded all 1000, so the whole 1003.29 goes back to the friend and the order
        // closes.
        assertEquals("所有参投人 ￥1003.29", text(done, R.id.tv_receiver_name) + " " + text(done, R.id.tv_pay_amount));
        assertEquals(StubState.Status.CLOSED, order(orderId).status);
        assertEquals("1003.29", order(orderId).paidBack(friend.userId).toPlainString());
    }

    @Test
    public void myLoansAndInvestmentsInTwoTabs() throws Exception {
        User me = user("13800000001", "张三");
        User friend = user("13800000002", "李四");
        bindCard(me, "ICBC", "6222020000001234");
        bindCard(friend, "BOC", "6216610000004321");
        // The user's own 1000 loan is fully funded by the friend, and the user invests 200 in the
        // friend's loan, so each tab holds one card.
        pay(friend, "order/fundInit", loan(me, 1000, 30, friend.mobile), "amount", 1000);
        String invested = loan(friend, 1000, 30, me.mobile);
        pay(me, "order/fundInit", invested, "amount", 200);

        MainPageActivity main = logInAs(me);
        ((ListView) main.findViewById(R.id.lv_drawer_menu)).performItemClick(null, 0, 0);
        MyLoanAndInvestmentActivity mine = AppDriver.follow(main);
        TabWithIndicator tabs = mine.findViewById(R.id.twi_tab_with_indicator);
        assertEquals("借入款项", text(tabs.getChildAt(0), R.id.tv_tab_title));
        // The borrowing tab comes first; its fully funded loan is waiting for withdrawal.
        assertEquals("等待提现 提现 已筹总额:￥1000.00", card(tabList(mine, 0), 0));

        // Tapping the second tab header moves the pager to page 1.
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) mine.findViewById(R.id.vp_my_money)).getCurrentItem());
        ListView lent = tabList(mine, 1);
        assertEquals("筹款中 支持一下 已投总额:￥200.00", card(lent, 0));
        // Item positions count the list's headers, so the first card sits at
        // getHeaderViewsCount().
        lent.performItemClick(null, lent.getHeaderViewsCount(), 0);
        LoanDetailActivity detail = followDetail(mine);
        assertEquals("您已投资200元", text(detail, R.id.tv_reminder_invested_amount));
    }

    @Test
    public void overdueLoansFromTheMainPageBanner() throws Exception {
        User me = user("13800000001", "张三");
        User friend = user("13800000002", "李四");
        bindCard(me, "ICBC", "6222020000001234");
        bindCard(friend, "BOC", "6216610000004321");
        for (int i = 0; i < 2; i++) {
            // Both loans have a 2-day term and are funded and withdrawn, so both are overdue once
            // the clock moves 5 days.
            String orderId = loan(me, 1000, 2, friend.mobile);
            pay(friend, "order/fundInit", orderId, "amount", 1000);
            pay(me, "order/withdrawInit", orderId);
        }
        state.advanceClock(5 * StubState.DAY);

        MainPageActivity main = logInAs(me);
        AppDriver.waitUntil(() -> main.findViewById(R.id.tv_overdue_loans_reminder).getVisibility() == View.VISIBLE);
        assertEquals("您有2笔筹款需要立刻还款！", text(main, R.id.tv_overdue_loans_reminder));
        main.findViewById(R.id.tv_overdue_loans_reminder).performClick();
        OverdueLoansActivity overdue = AppDriver.follow(main);
        ListView list = overdue.findViewById(R.id.xlv_my_money);
        // Counting the wrapped adapter leaves the list's header and footer views out of the count.
        assertEquals(2, rows(list));
        // 1000 at 12% a year for the 5 days since it was withdrawn: 1.64 interest
        assertEquals("已逾期 还款 应还总额:￥1001.64", card(list, 1));

        // The second card sits one place past the headers.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        LoanDetailActivity detail = followDetail(overdue);
        // Overdue by 3 days: 5 days on the clock less the 2-day term.
        assertEquals("借款已逾期，请立刻还款 立刻还款 已逾期3天", text(detail, R.id.tv_status) + " "
                + text(detail, R.id.btn2) + " " + text(detail, R.id.tv_remaining_debt_days));
    }

    @Test
    public void paybackHistoryFromTheDeveloperMenu() {
        MiaDevelopmentActivity menu = AppDriver.open(MiaDevelopmentActivity.class);
        ListView rows = menu.getListView();
        int position = 0;
        // The developer menu entry is found by its label rather than by a fixed position.
        while (!rows.getAdapter().getItem(position).toString().equals("还款历史详情")) {
            position++;
        }
        rows.performItemClick(null, position, position);
        PaybackHistoryActivity history = AppDriver.follow(menu);
        ListView list = history.findViewById(R.id.lv_payback_history);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("借款逾期，示例平台准备通过法律途径对张三进行债务追讨", text(first, R.id.tv_payback_history_detail));
        // Only the pattern of the timestamp is checked, not an exact minute.
        assertTrue(text(first, R.id.tv_payback_history_time).matches("2014-12-0\\d \\d\\d:\\d\\d"));
    }

    /** The list of one tab of MyLoanAndInvestmentActivity (its fragment's XListView). */
    private ListView tabList(MyLoanAndInvestmentActivity mine, int tab) {
        // Both tab fragments must exist first; the right one is then picked by its ARG_OBJECT
        // argument rather than by its place in the manager's list.
        AppDriver.waitUntil(() -> mine.getSupportFragmentManager().getFragments().size() == 2);
        for (Fragment f : mine.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt(MyLoanAndInvestmentActivity.MyMoneyFragment.ARG_OBJECT) == tab) {
                return f.getView().findViewById(R.id.xlv_my_money);
            }
        }
        // Reached only when neither fragment carries that tab index.
        throw new AssertionError("no tab " + tab);
    }

    private static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** A loan card's state, action and amount as MyLoanInfoCardListAdapter draws it. */
    private static String card(ListView list, int index) {
        // The card is built from the wrapped adapter, so index 0 is the first card and not a
        // header.
        View card = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(index, null, list);
        return text(card, R.id.tv_loan_state) + " " + text(card, R.id.tv_action) + " "
                + text(card, R.id.tv_loan_amount_and_interest);
    }

    private MyBankCardsActivity openMyBankCards(MainPageActivity main) {
        ((ListView) main.findViewById(R.id.lv_drawer_menu)).performItemClick(null, 2, 2);
        SettingsActivity settings = AppDriver.follow(main);
        settings.findViewById(R.id.tv_my_bank_cards).performClick();
        MyBankCardsActivity cards = AppDriver.follow(settings);
        // The list is read only after the latest dialog has closed, once the cards have loaded.
        AppDriver.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return cards;
    }
}
