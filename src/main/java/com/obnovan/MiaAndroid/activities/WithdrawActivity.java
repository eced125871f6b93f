/*
 * Lets the user withdraw a funded loan to a bound bank card, as the WITHDRAW flavour of
 * PaymentActivity. loanRequest and bankAccount are parent fields, and setMessageHandler is
 * inherited, so replies are handled there. The screen shows the funded amount and refreshes the
 * card line on every resume from the first account in the session. Tapping next step posts
 * ORDER_WITHDRAW_INIT with the order and account ids. Tapping the card row opens card binding, and
 * when the user comes back, onResume picks up a newly bound card.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;

public class WithdrawActivity extends PaymentActivity implements View.OnClickListener {
    private TextView tvFundedAmount;
    private TextView tvBankCardInfo;

    /**
     * 绑定的银行卡
     */
    private RelativeLayout rlBankCard;

    /**
     * 下一步 按钮
     */
    private Button btnNextStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The payment type is set before super.onCreate, so the parent's creation already sees
        // WITHDRAW. The views are built only when getIntents returns true.
        setPaymentType(PaymentType.WITHDRAW);
        super.onCreate(savedInstanceState);

        if (super.getIntents()) {
            setContentView(R.layout.layout_withdraw);
            initViews();
            fillViewData();
            setMessageHandler();
            setOnClickListeners();
        }
    }

    private void initViews() {
        tvFundedAmount = (TextView) findViewById(R.id.tv_funded_amount);
        tvBankCardInfo = (TextView) findViewById(R.id.tv_bank_card_info);
        rlBankCard = (RelativeLayout) findViewById(R.id.rl_bank_card);
        btnNextStep = (Button) findViewById(R.id.btn_next_step);
    }

    private void fillViewData() {
        tvFundedAmount.setText(loanRequest.fundedAmount);
    }

    private void setOnClickListeners() {
        rlBankCard.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
    }

    @Override
    protected boolean allFieldsAreValid() {
        // Only a bound card is required here; the amount is taken from the loan and is not
        // checked.
        String errorMessage = "";
        boolean valid = true;
        if (bankAccount == null) {
            errorMessage = "请绑定银行卡";
            valid = false;
        }

        if (!valid) {
            MiaCommon.showErrorToast(this, errorMessage);
        }
        return valid;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first bank account in the session is used. Only its last four digits are shown: for
        // example, card number 1234567890 displays 尾号7890, while a number of four or fewer digits
        // is shown whole.
        if (MiaApplication.userSession.bankAccounts.size() != 0) {
            bankAccount = MiaApplication.userSession.bankAccounts.get(0);

            if (bankAccount.cardNumber.length() > 4) {
                tvBankCardInfo.setText(bankAccount.bank.name + " 尾号" + bankAccount.cardNumber.substring(bankAccount.cardNumber.length() - 4));
            } else {
                tvBankCardInfo.setText(bankAccount.bank.name + " 尾号" + bankAccount.cardNumber);
            }
        } else {
            tvBankCardInfo.setText("绑定一张新银行卡");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_step:
                if (allFieldsAreValid()) {
                    showLoadingDialog();
                    sendOrderWithdrawInitRequest();
                }
                break;
            case R.id.rl_bank_card:
                jumpToBindCard();
            default:
                break;
        }
    }

    /**
     * 发送 ORDER_WITHDRAW_INIT 请求
     */
    private void sendOrderWithdrawInitRequest() {
        // Both ids are sent as strings; bankAccount is non-null at this point because
        // allFieldsAreValid has passed.
        ObnovanRequest request = new ObnovanRequest().addParameter("orderId", String.valueOf(loanRequest.id))
                .addParameter("accountId", String.valueOf(bankAccount.id));
        MiaApiHelper.sendRequest(this, MiaApiRoute.ORDER_WITHDRAW_INIT, request, Request.Method.POST);
    }

    /**
     * 跳转到绑定银行卡的界面
     */
    private void jumpToBindCard() {
        Intent intent = new Intent(this, BindCardActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
        startActivity(intent);
    }
}
