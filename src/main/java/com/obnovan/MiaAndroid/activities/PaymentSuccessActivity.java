/*
 * Shows the result screen after a payment: the loan request and paid amount come in as intent
 * extras, and two labels are filled according to the request's relation type. The detail button
 * records an analytics event and goes back to the previous screen. The confirm button records an
 * event chosen by relation type and loan state, then opens the main page. onCreate runs its steps
 * in a fixed order because later steps read the view and extra fields that earlier ones set.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.LoanStatus;
import com.umeng.analytics.MobclickAgent;

public class PaymentSuccessActivity extends MiaBaseActivity implements View.OnClickListener {
    private TextView tvReceiverName;
    private TextView tvPayAmount;
    private Button btnCheckDetail;
    private Button btnConfirm;

    private LoanRequest loanRequest;
    private String payAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_payment_success);

        // initViews must run before fillViewData and setOnClickListeners, which dereference the
        // view fields; getIntents must run before fillViewData, which reads loanRequest and
        // payAmount.
        initViews();
        getIntents();
        fillViewData();
        setOnClickListeners();
    }

    private void initViews() {
        tvReceiverName = (TextView) findViewById(R.id.tv_receiver_name);
        tvPayAmount = (TextView) findViewById(R.id.tv_pay_amount);
        btnCheckDetail = (Button) findViewById(R.id.btn_check_detail);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void getIntents() {
        // If the extra is missing, getSerializableExtra returns null, and both fillViewData and
        // onClick check for that case.
        loanRequest = (LoanRequest) getIntent().getSerializableExtra(Constants.INTENT_KEY_LOAN_REQUEST);
        payAmount = getIntent().getStringExtra(Constants.INTENT_KEY_PAY_AMOUNT);
    }

    private void fillViewData() {
        if (loanRequest != null) {
            // A borrower sees a fixed label instead of a single name. The three lender and friend
            // types show loanerName. Any other type blanks both labels and logs an error.
            switch (loanRequest.loanRelationType) {
                case BORROWER:
                    tvReceiverName.setText("所有参投人");
                    tvPayAmount.setText("￥" + payAmount);
                    break;
                case LENDER:
                case FRIEND_NOT_SEND_TO_ME:
                case FRIEND_SEND_TO_ME:
                    tvReceiverName.setText(loanRequest.loanerName);
                    tvPayAmount.setText("￥" + payAmount);
                    break;
                default:
                    tvReceiverName.setText("");
                    tvPayAmount.setText("");
                    Logger.getLogger().e("非法借款类型进入支付页面！LoanRelationType=" + loanRequest.loanRelationType);
            }
        } else {
            tvReceiverName.setText("");
            tvPayAmount.setText("");
            Logger.getLogger().e("借款请求为空！");
        }
    }

    private void setOnClickListeners() {
        btnCheckDetail.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_check_detail:
                // Records the event first, then goes back, because jumpToLoanDetail leaves this
                // screen.
                MobclickAgent.onEvent(this, UmengEvent.LendDoneOnPaymentSuccess);
                jumpToLoanDetail();
                break;

            case R.id.btn_confirm:
                if (loanRequest != null) {
                    switch (loanRequest.loanRelationType) {

                        case BORROWER:
                            // The sign of remainingDebtDays picks the event: 3 records paying in
                            // advance, 0 records on time, and -2 records overdue.
                            if (loanRequest.remainingDebtDays > 0)
                                MobclickAgent.onEvent(this, UmengEvent.PaybackAdvanceOnPaymentSuccess);
                            else if (loanRequest.remainingDebtDays == 0)
                                MobclickAgent.onEvent(this, UmengEvent.PaybackOnTimeOnPaymentSuccess);
                            else
                                MobclickAgent.onEvent(this, UmengEvent.PaybackOverdueOnPaymentSuccess);
                            break;

                        case FRIEND_SEND_TO_ME:
                            // Only a SENT status records an event for this type, and any other
                            // relation type records nothing.
                            if (loanRequest.loanStatus == LoanStatus.SENT)
                                MobclickAgent.onEvent(this, UmengEvent.LendDoneOnPaymentSuccess);
                            break;

                        default:
                            break;
                    }
                }
                // The main page starts even when loanRequest is null, and nothing here finishes
                // this activity.
                startActivity(new Intent(this, MainPageActivity.class));
                break;

            default:
                break;
        }
    }

    private void jumpToLoanDetail() {
        // No new activity is started here; the screen below on the back stack is shown instead.
        onBackPressed();
    }
}
