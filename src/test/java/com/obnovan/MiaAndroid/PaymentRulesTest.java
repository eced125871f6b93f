/*
 * Drives the bind-card, invest and loan-detail screens against the stub server that the base
 * classes start. It checks that bad input is stopped on the phone with a toast, and that server
 * refusals come back as alerts that leave stored state unchanged. Each test builds its users and
 * loans through base-class helpers, logs one user in, taps through the screens, and then compares
 * toasts, labels and the stub state. The shared helper next() clears the toast record before each
 * tap on Next, so every check reads only the toast that tap produced.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ToggleButton;

import com.obnovan.MiaAndroid.activities.BindCardActivity;
import com.obnovan.MiaAndroid.activities.FundActivity;
import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.resources.PaymentDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubState;
import stubserver.StubState.User;

/** The rules the money jobs rest on: input checks, the server's refusals, the interest shown. */
public class PaymentRulesTest extends MoneyTestBase {

    @Test
    public void bindCardRefusesBadInputAndAWrongSmsCode() {
        User me = user("13800000001", "张三");
        logInAs(me);
        BindCardActivity bind = AppDriver.open(BindCardActivity.class);
        EditText number = bind.findViewById(R.id.et_bank_card_number);
        EditText phone = bind.findViewById(R.id.et_bank_phone_number);

        // A short card number is refused first while the phone number is valid, so each toast
        // below is caused by one field alone.
        number.setText("6222 0200");
        phone.setText(me.mobile);
        assertEquals("请输入有效银行卡号", next(bind));
        number.setText("6222 0200 0000 1234");
        phone.setText("1380000");
        assertEquals("请输入11位有效手机号码", next(bind));
        // Neither refusal gets as far as the SMS code dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PaymentDialog);

        // With valid input, Next asks for a code. A wrong code brings a server alert, the screen
        // stays open, and no bank account is stored for the user.
        phone.setText(me.mobile);
        next(bind);
        enterCode(requestCode(() -> state.getLastSmsCode(me.mobile)), "000000");
        assertEquals("验证码错误", awaitAlert());
        assertFalse(bind.isFinishing());
        assertTrue(state.getBankAccounts(me.userId).isEmpty());
    }

    @Test
    public void investmentAmountProtocolAndCardAreCheckedBeforePaying() throws Exception {
        User me = user("13800000001", "张三");
        String orderId = loan(user("13800000002", "李四"), 1000, 30, me.mobile);
        LoanDetailActivity detail = openLoan(logInAs(me), orderId);
        detail.findViewById(R.id.btn2).performClick();
        FundActivity fund = AppDriver.follow(detail);
        // Waits for the loading dialog to close before the form is read.
        AppDriver.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        EditText amount = fund.findViewById(R.id.et_invest_amount);
        // Before any card is bound, the card row offers to bind a new card and the hint states the
        // 100 minimum.
        assertEquals("填写金额，100元起投 绑定一张新银行卡", amount.getHint() + " " + text(fund, R.id.tv_bank_card_info));

        // The amount checks come in order: empty, below 100, then above what is left to raise
        // (1200 against a 1000 loan with nothing funded yet).
        assertEquals("请输入投资金额", next(fund));
        amount.setText("50");
        assertEquals("输入的金额需大于或等于100元", next(fund));
        amount.setText("1200");
        assertEquals("投资金额超出剩余筹集金额", next(fund));
        ToggleButton remainder = fund.findViewById(R.id.tb_invest_remaining);
        // The remainder toggle fills in the whole unfunded 1000. Typing another amount afterwards
        // switches the toggle off.
        remainder.performClick();
        assertEquals("1000", amount.getText().toString());
        amount.setText("300");
        assertFalse(remainder.isChecked());
        // With a valid 300, the missing card is the next refusal, and the card row leads to the
        // bind-card screen.
        assertEquals("请绑定银行卡", next(fund));
        fund.findViewById(R.id.rl_bank_card).performClick();
        assertEquals(BindCardActivity.class.getName(), shadowOf(fund).getNextStartedActivity().getComponent().getClassName());

        // Tapping the protocol box unticks it, and with it unticked Next stops being clickable. No
        // funding reached the server during the whole test.
        fund.findViewById(R.id.cb_agree_with_loan_protocol).performClick();
        assertFalse(fund.findViewById(R.id.btn_next_step).isClickable());
        assertTrue(order(orderId).fundEvents.isEmpty());
    }

    @Test
    public void aWrongCodeKeepsThePaymentOpenAndALoanFilledMeanwhileIsRefused() throws Exception {
        User me = user("13800000001", "张三");
        User other = user("13800000003", "王五");
        bindCard(me, "ICBC", "6222020000001234");
        bindCard(other, "BOC", "6216610000004321");
        String orderId = loan(user("13800000002", "李四"), 1000, 30, me.mobile, other.mobile);
        LoanDetailActivity detail = openLoan(logInAs(me), orderId);
        detail.findViewById(R.id.btn2).performClick();
        FundActivity fund = AppDriver.follow(detail);
        // Waits until the bound card's tail number shows, so Next is not pressed before the card
        // has loaded.
        AppDriver.waitUntil(() -> text(fund, R.id.tv_bank_card_info).contains("尾号"));
        // Investing the whole remainder means that any other lender's full funding leaves nothing
        // for this payment.
        fund.findViewById(R.id.tb_invest_remaining).performClick();
        next(fund);

        PaymentDialog dialog = requestCode(state::getLastPaymentSmsCode);
        // The server refuses a wrong code, but the dialog stays open with its code field emptied
        // for another try.
        enterCode(dialog, "000000");
        assertEquals("验证码错误", awaitAlert());
        assertTrue(dialog.isShowing());
        assertEquals("", text(dialog, R.id.et_dialog_verification_code));
        // The last payment code is read without naming a user, so it is taken now, before another
        // user's payment can become the last one.
        String myCode = state.getLastPaymentSmsCode();

        // The other lender funds all 1000 while the dialog waits. The correct code then meets a
        // loan that is already FUNDED, so the server refuses it, the fund screen stays open and
        // this user's share stays 0.
        pay(other, "order/fundInit", orderId, "amount", 1000);
        enterCode(dialog, myCode);
        assertEquals("订单状态异常：FUNDED", awaitAlert());
        assertFalse(fund.isFinishing());
        assertEquals(StubState.Status.FUNDED, order(orderId).status);
        assertEquals("0", order(orderId).fundedBy(me.userId).toPlainString());

        // After 61 seconds the send button offers a resend. Resending for a payment that has ended
        // is refused, and the dialog closes.
        AppDriver.runFor(Duration.ofSeconds(61));
        assertEquals("重新发送", text(dialog, R.id.btn_dialog_send_sms));
        dialog.findViewById(R.id.btn_dialog_send_sms).performClick();
        assertEquals("订单状态变化异常：这次支付已经结束", awaitAlert());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLenderSeesTheInterestOnTheirShareAndCanRemindBeforeTheDueDay() throws Exception {
        User me = user("13800000001", "张三");
        User friend = user("13800000002", "李四");
        User other = user("13800000003", "王五");
        bindCard(me, "ICBC", "6222020000001234");
        bindCard(friend, "CCB", "6217000000001111");
        bindCard(other, "BOC", "6216610000004321");
        String orderId = loan(friend, 1000, 30, me.mobile, other.mobile);
        // The 400 and 600 shares fill the 1000 loan, and then the borrower withdraws it. After 28
        // of its 30 days, 2 days are left, which the status line shows.
        pay(me, "order/fundInit", orderId, "amount", 400);
        pay(other, "order/fundInit", orderId, "amount", 600);
        pay(friend, "order/withdrawInit", orderId);
        state.advanceClock(28 * StubState.DAY);

        LoanDetailActivity detail = openLoan(logInAs(me), orderId);
        // 400 at 12% a year for 28 days: 400 * 0.12 * 28 / 365 = 3.68
        assertEquals("已投金额 ￥400.00 ￥3.68 应收总额 ￥403.68", text(detail, R.id.tv_label_invested_amount) + " "
                + text(detail, R.id.tv_invested_amount) + " " + text(detail, R.id.tv_current_interest) + " "
                + text(detail, R.id.tv_label_now_to_close_total) + " " + text(detail, R.id.tv_now_to_close_total));
        // Before the due day, the second button offers an early reminder, and tapping it confirms
        // with a toast.
        assertEquals("等待对方还款中，还有2天到期 提前提醒", text(detail, R.id.tv_status) + " " + text(detail, R.id.btn2));
        detail.findViewById(R.id.btn2).performClick();
        assertEquals("已发送提醒", ShadowToast.getTextOfLatestToast());
    }

    /** Taps Next and returns the toast it shows, if any. */
    private static String next(android.app.Activity screen) {
        // Clearing first makes a tap that shows no toast return null rather than an earlier toast.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_next_step).performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
