package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnovan.MiaAndroid.activities.LoanRequestActivity;
import com.obnovan.MiaAndroid.activities.ShareLoanRequestToFriendsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubState;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoanRequestJobsTest extends LoanRequestBase {

    @Test
    public void createUpdateAndCancelALoanRequest() throws Exception {
        addPhoto("tree", 800, 600, Color.GREEN);
        LoanRequestActivity form = openLoanRequestForm();
        type(form, R.id.et_words_for_friends, "帮我渡过难关");
        assertEquals("6/200", text(form, R.id.tv_word_count_hint));
        pickPhotos(form, 1, 0);
        fillForm(form, "帮我渡过难关", "1000", "10", 80);
        assertEquals("￥1020.00", text(form, R.id.tv_due_total));
        Spinner method = form.findViewById(R.id.spn_select_repayment_type);
        assertEquals(1, method.getCount());
        form.findViewById(R.id.iv_yearly_interest_info).performClick();
        assertEquals(form.getString(R.string.YEARLY_INTEREST_RATE_REMINDER), popupText());
        form.findViewById(R.id.iv_fund_duration_info).performClick();
        assertEquals(form.getString(R.string.FUND_DURATION_REMINDER), popupText());
        AppDriver.saveScreen(form, "loan-request-form");

        ShareLoanRequestToFriendsActivity share = next(form);
        StubState.Order order = state.getOrders().get(0);
        assertEquals("1000.00 0.1000 帮我渡过难关 L INITIATED", order.requestAmount + " " + order.rate + " "
                + order.description + " " + order.paybackMethod + " " + order.status);

        share.onBackPressed();
        type(form, R.id.et_loan_amount, "2000");
        next(form);
        assertEquals(1, state.getOrders().size());
        assertEquals("2000.00", state.getOrders().get(0).requestAmount.toString());

        form.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消借款？", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(form::isFinishing);
        assertEquals(StubState.Status.INVALID, state.getOrder(order.orderId).status);
    }

    private static String popupText() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String text = ((TextView) popup.getContentView().findViewById(R.id.tv_text)).getText().toString();
        popup.dismiss();
        return text;
    }
}
