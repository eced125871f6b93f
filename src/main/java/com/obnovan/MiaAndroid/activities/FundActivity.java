/*
 * Screen where the user invests an amount in another user's loan request. onCreate sets the
 * payment type to FUND and lets the base class read the intent. It then fills in the loan's
 * progress and remaining amount and wires up the listeners. The amount field, the invest-remaining
 * toggle and the text watcher keep each other in step, while the agreement checkbox decides
 * whether the next-step button is clickable. On next step, allFieldsAreValid checks the input, and
 * then an ORDER_FUND_INIT POST is sent with the loan id, the bank account id and the amount, using
 * the inherited loanRequest, bankAccount and payAmount fields.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.LoanStatus;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.resources.IdTextView;
import com.umeng.analytics.MobclickAgent;

public class FundActivity extends PaymentActivity implements View.OnClickListener {
    private IdTextView itvLoanerName;
    private TextView tvRemainingFundRaisingDays;
    private TextView tvFundedPercentage;
    private TextView tvRemainingRaisingAmount;
    private ProgressBar pbCollectProgress;
    private EditText etFundAmount;
    private ToggleButton tbInvestRemaining;
    private RelativeLayout rlBankCard;
    private TextView tvBankCardInfo;
    private CheckBox cbAgreeWithLoanProtocol;
    private TextView tvLoanProtocol;
    private Button btnNextStep;
    /**
     * Amount still to be raised, request minus funded, truncated to an int; set in fillViewData
     * and used by the toggle, the text watcher and the minimum check.
     */
    private int mRemainingRaisingAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the type is already in place while the base class's
        // onCreate runs.
        setPaymentType(PaymentActivity.PaymentType.FUND);
        super.onCreate(savedInstanceState);
        // Returns before any layout is set if the base class rejects the intent.
        if (!super.getIntents()) return;
        setContentView(R.layout.layout_fund);
        initViews();
        fillViewData();
        setMessageHandler();
        setOnClickListeners();
        setCheckboxListener();
        addTextWatcher();
    }

    private void addTextWatcher() {
        etFundAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // When the toggle is on and the text no longer equals the remaining amount, the
                // user has edited it, so the toggle is switched off. toggle() fires the checked
                // listener, which empties the field. That nested change sees the toggle already
                // off and does nothing, and the typed text is then put back with the cursor at its
                // end. Example: with 750 remaining and the toggle on, typing a 0 to make 7500
                // switches the toggle off, clears the field, then sets it back to 7500.
                if (tbInvestRemaining.isChecked()) {
                    if (!charSequence.toString().equals(String.valueOf(mRemainingRaisingAmount))) {
                        // Copied before toggle(), because the checked listener empties the field.
                        String strInvest = charSequence.toString();
                        tbInvestRemaining.toggle();
                        etFundAmount.setText(strInvest);
                        etFundAmount.setSelection(etFundAmount.getText().length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void initViews() {
        itvLoanerName = (IdTextView) findViewById(R.id.itv_loaner_name);
        tvRemainingFundRaisingDays = (TextView) findViewById(R.id.tv_remaining_fund_raising_days);
        tvFundedPercentage = (TextView) findViewById(R.id.tv_funded_percentage);
        tvRemainingRaisingAmount = (TextView) findViewById(R.id.tv_remaining_raising_amount);
        pbCollectProgress = (ProgressBar) findViewById(R.id.pb_collect_progress);
        etFundAmount = (EditText) findViewById(R.id.et_invest_amount);
        tbInvestRemaining = (ToggleButton) findViewById(R.id.tb_invest_remaining);
        rlBankCard = (RelativeLayout) findViewById(R.id.rl_bank_card);
        tvBankCardInfo = (TextView) findViewById(R.id.tv_bank_card_info);
        cbAgreeWithLoanProtocol = (CheckBox) findViewById(R.id.cb_agree_with_loan_protocol);
        tvLoanProtocol = (TextView) findViewById(R.id.tv_loan_protocol);
        btnNextStep = (Button) findViewById(R.id.btn_next_step);
    }

    private void fillViewData() {
        // BORROWER, LENDER and the two FRIEND types link the name to the loaner's id; OTHER shows
        // the name but makes it unclickable.
        switch (loanRequest.loanRelationType) {
            case BORROWER:
                itvLoanerName.setText("我");
                itvLoanerName.setUserId(loanRequest.loanerId);
                break;
            case LENDER:
            case FRIEND_SEND_TO_ME:
            case FRIEND_NOT_SEND_TO_ME:
                itvLoanerName.setText(loanRequest.loanerName);
                itvLoanerName.setUserId(loanRequest.loanerId);
                break;
            case OTHER:
                itvLoanerName.setText(loanRequest.loanerName);
                itvLoanerName.setClickable(false);
                break;
        }
        tvRemainingFundRaisingDays.setText(loanRequest.remainingFundRaisingDays + "天剩余 ");
        // A FUNDED loan shows full progress without computing a ratio.
        if (loanRequest.loanStatus == LoanStatus.FUNDED) {
            tvFundedPercentage.setText("筹款成功");
            pbCollectProgress.setProgress(100);
        } else {
            // Example: requestAmount 1000 and fundedAmount 250 give 25.0, shown as 25% with
            // progress 25; the int cast truncates, so 33.9 shows as 33.
            double fundedPercentage = (Double.valueOf(loanRequest.fundedAmount) / Double.valueOf(loanRequest.requestAmount)) * 100;
            tvFundedPercentage.setText("已完成" + (int) fundedPercentage + "%");
            pbCollectProgress.setProgress((int) fundedPercentage);
        }
        // Truncated, not rounded: 1000 minus 333.5 gives 666.
        mRemainingRaisingAmount = (int) (Double.valueOf(loanRequest.requestAmount) - Double.valueOf(loanRequest.fundedAmount));
        tvRemainingRaisingAmount.setText("剩余￥" + mRemainingRaisingAmount);

        //设置投资金额，判断当筹钱金额大于MIN_FUND_AMOUNT时，可以填写>=MIN_FUND_AMOUNT元；
        //若筹钱金额<=MIN_FUND_AMOUNT，则直接等于筹钱金额，不可编辑
        if (mRemainingRaisingAmount > Configuration.MIN_FUND_AMOUNT) {
            etFundAmount.setHint("填写金额，" + Configuration.MIN_FUND_AMOUNT + "元起投");
        } else {
            etFundAmount.setText("" + mRemainingRaisingAmount);
            etFundAmount.setFocusable(false);
            // The toggle is also made unclickable, since the field already holds the whole
            // remainder.
            tbInvestRemaining.setClickable(false);
        }
    }


    private void setOnClickListeners() {
        rlBankCard.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
        tbInvestRemaining.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking fills in the full remainder and greys the toggle; unchecking empties
                // the field, which also happens when the text watcher switches it off.
                if (isChecked) {
                    etFundAmount.setText(String.valueOf(mRemainingRaisingAmount));
                    etFundAmount.setSelection(etFundAmount.getText().length());
                    tbInvestRemaining.setBackgroundResource(R.drawable.shape_round_light_grey_rectangle);
                } else {
                    etFundAmount.setText("");
                    tbInvestRemaining.setBackgroundResource(R.drawable.shape_round_blue_rectangle);
                }

            }
        });
        tvLoanProtocol.setOnClickListener(this);
    }

    private void setCheckboxListener() {
        cbAgreeWithLoanProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The next-step button is clickable only while the loan agreement box is checked.
                if (isChecked) {
                    btnNextStep.setClickable(true);
                } else {
                    btnNextStep.setClickable(false);
                }
            }
        });
    }

    @Override
    protected boolean allFieldsAreValid() {
        // Checks run in order and stop at the first failure, whose message is shown as a toast:
        // base class checks, then an empty amount, an amount above what is left, an amount below
        // MIN_FUND_AMOUNT, and finally no bank account.
        if (!super.allFieldsAreValid()) return false;
        boolean result = true;
        String errorMessage = "";
        if (etFundAmount.getText().toString().isEmpty()) {
            result = false;
            errorMessage = "请输入投资金额";
        }else if (Double.valueOf(etFundAmount.getText().toString()).compareTo((Double.valueOf(loanRequest.requestAmount) - Double.valueOf(loanRequest.fundedAmount))) > 0) {
            result = false;
            errorMessage = "投资金额超出剩余筹集金额";
        } else if (mRemainingRaisingAmount > Configuration.MIN_FUND_AMOUNT
                && Integer.valueOf(etFundAmount.getText().toString()).compareTo(Configuration.MIN_FUND_AMOUNT) < 0) {
            result = false;
            errorMessage = "输入的金额需大于或等于" + Configuration.MIN_FUND_AMOUNT + "元";
        } else if (bankAccount == null) {
            result = false;
            errorMessage = "请绑定银行卡";
        }
        if (!result) MiaCommon.showErrorToast(FundActivity.this, errorMessage);
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_step:
                // On success the loading dialog is shown before the request goes out, and the
                // analytics event is logged.
                if (allFieldsAreValid()) {
                    showLoadingDialog();
                    sendOrderFundInitRequest();
                    MobclickAgent.onEvent(this, UmengEvent.LendConfirmOnInvestment);
                }
                break;
            case R.id.rl_bank_card:
                jumpToBindCard();
                break;
            case R.id.tv_loan_protocol:
                jumpToUserLoanProtocol();
                break;
        }
    }

    private void sendOrderFundInitRequest() {
        // The entered text is kept in the inherited payAmount field and sent as the amount string
        // unchanged.
        payAmount = etFundAmount.getText().toString();
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("orderId", String.valueOf(loanRequest.id))
                .addParameter("accountId", String.valueOf(bankAccount.id))
                .addParameter("amount", payAmount);
        MiaApiHelper.sendRequest(FundActivity.this, MiaApiRoute.ORDER_FUND_INIT, request, Request.Method.POST);
    }

    private void jumpToBindCard() {
        Intent intent = new Intent(FundActivity.this, BindCardActivity.class);
        // The loan request is passed on to the card-binding screen; on return, onResume picks up
        // any newly bound card.
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
        startActivity(intent);
    }

    private void jumpToUserLoanProtocol() {
        Intent intent = new Intent(FundActivity.this, UserLoanProtocolActivity.class);
        intent.putExtra(Constants.INTENT_KEY_IOU_CONTRACT_VERSION, loanRequest.iouVersion);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first account in the session is used and re-read on every resume. Only the last four
        // characters of the card number are shown, and a number of four characters or fewer is
        // shown whole. Example: 1234567890123456 shows as 尾号3456.
        if (MiaApplication.userSession.bankAccounts.size() != 0) {
            bankAccount = MiaApplication.userSession.bankAccounts.get(0);
            if (bankAccount.cardNumber.length() > 4)
                tvBankCardInfo.setText(bankAccount.bank.name + " 尾号" + bankAccount.cardNumber.substring(bankAccount.cardNumber.length() - 4));
            else
                tvBankCardInfo.setText(bankAccount.bank.name + " 尾号" + bankAccount.cardNumber);
        } else {
            tvBankCardInfo.setText("绑定一张新银行卡");
        }
    }
}
