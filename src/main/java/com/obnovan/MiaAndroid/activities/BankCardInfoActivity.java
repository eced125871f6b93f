/*
 * Shows one bound bank card passed in through the intent and lets the user unbind it. onCreate
 * binds the views, reads the BankAccount extra, fills in the logo, bank name and last four card
 * digits, installs the message handler and forces the overflow menu to appear. Choosing the unbind
 * menu item opens a bottom popup, and its unbind button posts an unbind request whose reply is
 * handled as a Message whose what is the unbind route id. On success the shared session's card
 * list is rebuilt from the reply and the screen closes; otherwise the server's detail text is
 * shown in a dialog.
 */
package com.obnovan.MiaAndroid.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.Bank;
import com.obnovan.MiaAndroid.models.BankAccount;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.BankAccountResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.resources.UnbindBankCardPopUpWindow;

import java.lang.reflect.Field;

public class BankCardInfoActivity extends MiaBaseActivity {

    private ImageView ivBankLogo;
    private TextView tvBankName;
    private TextView tvBankCardNumberSuffix;

    private BankAccount bankAccount;

    private UnbindBankCardPopUpWindow unbindBankCardPopUpWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_bank_card_info);

        // Order matters: the views must exist before fillViewData writes to them, and the intent
        // extra must be read before fillViewData dereferences bankAccount.
        initViews();
        getIntents();
        fillViewData();
        setMessageHandler();
        getOverflowMenu();
    }


    private void initViews() {
        ivBankLogo = (ImageView) findViewById(R.id.iv_bank_logo);
        tvBankName = (TextView) findViewById(R.id.tv_bank_name);
        tvBankCardNumberSuffix = (TextView) findViewById(R.id.tv_bank_card_number_suffix);
    }

    private void getIntents() {
        // Precondition: the launching intent must carry a BankAccount under this key; if it is
        // absent this is null and fillViewData fails on its first dereference.
        bankAccount = (BankAccount) getIntent().getSerializableExtra(Constants.INTENT_KEY_BANK_ACCOUNT);
    }

    private void fillViewData() {
        ivBankLogo.setImageDrawable(getResources().getDrawable(bankAccount.bank.logoResourceId));
        tvBankName.setText(bankAccount.bank.name);
        // Only the last four characters are shown, so "6222021234567890" becomes "尾号 7890"; a
        // number of four or fewer characters is shown whole.
        if (bankAccount.cardNumber.length() > 4){
            tvBankCardNumberSuffix.setText("尾号 " + bankAccount.cardNumber.substring(bankAccount.cardNumber.length() - 4));
        }
        else{
            tvBankCardNumberSuffix.setText("尾号 " + bankAccount.cardNumber);
        }
    }

    public void setMessageHandler(){
       // Replaces the inherited handler; messages are told apart by comparing msg.what with route
       // ids, and any other message is only logged as unknown.
       this.handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == MiaApiRoute.BANK_ACCOUNT_UNBIND_CARD.id){
                    processBankAccountUnbindCardResponse(msg);
                }
                else{
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
            }
        };
    }

    private void processBankAccountUnbindCardResponse(Message msg) {
        // Only NORMAL_RESPONSE is parsed as JSON from msg.obj; any other arg1 value is logged and
        // the screen stays open.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE){
            BankAccountResponse response = new Gson().fromJson(msg.obj.toString(), BankAccountResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code){
                // update bound bank card list of user session
                MiaApplication.userSession.bankAccounts.clear();
                // The server's list replaces the session list wholesale, so the unbound card drops
                // out; each entry's bank is looked up from its code with Bank.getBankByCode.
                for (BankAccountResponse.BankAccount responseAccount : response.bankAccounts){
                    BankAccount bankAccount = new BankAccount(responseAccount.accountId, responseAccount.maskedAccountNumber, responseAccount.mobileNumber, Bank.getBankByCode(responseAccount.bankCode));
                    MiaApplication.userSession.bankAccounts.add(bankAccount);
                }
                // Leaves only after the session list is rebuilt, so the list is current before the
                // previous screen is shown again.
                onBackPressed();
            }
            else {
                Logger.getLogger().d(response.status.code + "," +response.status.detail);
                // A failure status leaves the card bound and the session list untouched; the user
                // sees the server's detail text.
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        }
        else{
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bank_card_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case android.R.id.home:
            {
                onBackPressed();
                break;
            }
            case R.id.action_unbind_bank_card:
            {
                // A new popup is built on every tap and stored in the field, because itemsOnClick
                // dismisses whatever instance this field holds.
                unbindBankCardPopUpWindow = new UnbindBankCardPopUpWindow(this, itemsOnClick);
                unbindBankCardPopUpWindow.setFocusable(true);
                // Anchored to the root layout and pinned to the bottom centre with no offset.
                unbindBankCardPopUpWindow.showAtLocation(this.findViewById(R.id.rl_bank_card_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            }
            default:
            {
                // Unhandled items fall through to the base class, and its return value is passed
                // on.
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
     * action bar shows an overflow button even on devices with a hardware menu key. Any reflection
     * failure is printed and ignored, leaving the default menu behaviour.
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declared as a field so it already exists when the popup that receives it is created.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener(){
        public void onClick(View v) {
            // The popup is closed first for any button, including ones that do nothing else.
            unbindBankCardPopUpWindow.dismiss();

            switch (v.getId()) {
                case R.id.btn_unbind_bank_card:
                {
                    sendBankAccountUnbindCardRequest();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void sendBankAccountUnbindCardRequest(){
        // Sends only the card's numeric id, converted to a string.
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("accountId", String.valueOf(bankAccount.id));

        MiaApiHelper.sendRequest(this, MiaApiRoute.BANK_ACCOUNT_UNBIND_CARD, request, Request.Method.POST);
    }

}
