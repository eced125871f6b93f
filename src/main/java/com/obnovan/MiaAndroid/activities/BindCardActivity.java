/*
 * Collects a bank, card number and bank-registered phone number to start binding a new card.
 * onCreate binds the views, fills the bank spinner from Bank.getAllBanks(), registers validators
 * for card and phone, and marks the inherited payment flow as BIND_CARD. While the user types, a
 * watcher groups the card number in fours separated by spaces. Pressing next validates, hides the
 * keyboard, shows a loading dialog, records an analytics event and posts a bind-init request built
 * from the stripped number, keeping the built BankAccount on the activity.
 */
package com.obnovan.MiaAndroid.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.Bank;
import com.obnovan.MiaAndroid.models.BankAccount;
import com.obnovan.MiaAndroid.models.InputCheckItem;
import com.obnovan.MiaAndroid.models.InputChecker;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.resources.BankListAdapter;
import com.umeng.analytics.MobclickAgent;

public class BindCardActivity extends PaymentActivity implements View.OnClickListener {

    private TextView tvSessionUserName;
    private TextView tvSessionIdNumber;
    private Spinner spnSelectBank;
    private EditText etBankCardNumber;
    private EditText etBankPhoneNumber;
    private Button btnNextStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_bind_card);

        initViews();
        setBankCardListAdapter();
        addCheckItems();
        btnNextStep.setOnClickListener(this);
        setMessageHandler();
        // Tells the inherited PaymentActivity logic which flow this screen runs.
        setPaymentType(PaymentType.BIND_CARD);
        addTextWatcher();
    }

    private void setBankCardListAdapter() {
        BankListAdapter bankListAdapter = new BankListAdapter(this, Bank.getAllBanks());
        spnSelectBank.setAdapter(bankListAdapter);
    }

    private void initViews() {
        tvSessionUserName = (TextView) findViewById(R.id.tv_session_user_name);
        tvSessionIdNumber = (TextView) findViewById(R.id.tv_session_id_number);
        spnSelectBank = (Spinner) findViewById(R.id.spn_select_bank);
        etBankCardNumber = (EditText) findViewById(R.id.et_bank_card_number);
        etBankPhoneNumber = (EditText) findViewById(R.id.et_bank_phone_number);
        btnNextStep = (Button) findViewById(R.id.btn_next_step);

        // Name and masked ID come from the logged-in session, so MiaApplication.userSession must
        // already be set when this screen opens.
        tvSessionUserName.setText(MiaApplication.userSession.userName);
        tvSessionIdNumber.setText(MiaApplication.userSession.maskedIdentityNumber);
    }


    private void addCheckItems() {
        // Name and ID are read-only session values, so only the card number and phone fields get
        // validators.
        inputChecker = new InputChecker()
                .addCheckItem(new InputCheckItem(etBankCardNumber, InputCheckItem.InputType.BANK_CARD_NUMBER))
                .addCheckItem(new InputCheckItem(etBankPhoneNumber, InputCheckItem.InputType.MOBILE_NUMBER));
    }

    private void addTextWatcher() {
        // Long-click is disabled so the copy/paste menu can't insert a block of text that the
        // one-character formatting below would not split.
        etBankCardNumber.setLongClickable(false);
        etBankCardNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 这个if处理用户在文本框中按键输入和手机输入法自动联想输入的情况
                if ((s.length() != 0) && (s.length() % 5 == 0) && before == 0 && count == 1) {
                    etBankCardNumber.setText(s.subSequence(0, s.length()-1) + " "
                            + s.charAt(s.length()-1));
                    etBankCardNumber.setSelection(s.length()+1);
                }
                // 处理了用户在文本框中按删除键的状况
                else if ((s.length() != 0) && (s.length() % 5 == 0) && before == 1 && count == 0) {
                    if (s.charAt(s.length()-1) == ' ') {
                        etBankCardNumber.setText(s.subSequence(0, s.length() - 1));
                        etBankCardNumber.setSelection(s.length() - 1);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_next_step:
            {
                // Nothing is sent, and no loading dialog appears, when allFieldsAreValid returns
                // false.
                if (allFieldsAreValid()){
                    hideSoftInput();
                    showLoadingDialog();
                    MobclickAgent.onEvent(this, UmengEvent.NextOnBindNewCardDetail);
                    sendBankAccountBindCardInitRequest();
                }
                break;
            }
            default:
                break;
        }
    }

    private void sendBankAccountBindCardInitRequest(){
        // Whitespace, including the grouping spaces added by the watcher, is stripped so the
        // request carries bare digits: "1234 5678 9" is sent as "123456789". The account id is 0L
        // at this stage.
        BankAccount bankAccount = new BankAccount(0L, etBankCardNumber.getText().toString().replaceAll("\\s", ""),
                etBankPhoneNumber.getText().toString(), (Bank)spnSelectBank.getSelectedItem());

        // Kept in the inherited bankAccount field so later steps of the inherited flow can reach
        // the same card after this request.
        this.bankAccount = bankAccount;
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("bankCode", bankAccount.bank.code)
                .addParameter("accountNumber", bankAccount.cardNumber)
                .addParameter("mobileNumber", bankAccount.bankPhoneNumber);

        // The reply is matched by the BANK_ACCOUNT_BIND_CARD_INIT route id in whichever handler
        // setMessageHandler installed.
        MiaApiHelper.sendRequest(this, MiaApiRoute.BANK_ACCOUNT_BIND_CARD_INIT, request, Request.Method.POST);
    }

}
