/*
 * Lists the user's bank cards from the shared session list and fetches fresh ones from the server.
 * It also lets the user open a card's details or go to the screen for binding a new card. onCreate
 * installs a message handler, shows a loading dialog, sends the fetch request and builds the
 * adapter over MiaApplication.userSession.bankAccounts. When the reply arrives, the handler clears
 * and refills that same list object, then calls onResume so the adapter redraws.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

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
import com.obnovan.MiaAndroid.resources.BankCardListAdapter;

/**
 * 我的银行卡
 */
public class MyBankCardsActivity extends MiaBaseActivity {
    private ListView lvBankCardList;
    private Button btnBindNewCard;
    private BankCardListAdapter bankCardListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_bank_cards);

        // Installed before the request is sent, so the handler field is already set when a reply
        // message comes in.
        setMessageHandler();
        showLoadingDialog();
        sendBankAccountFetchRequest();

        lvBankCardList = (ListView) findViewById(R.id.lv_bank_card_list);
        btnBindNewCard = (Button) findViewById(R.id.btn_bind_new_card);

        // A Handler created with no arguments on the main thread delivers its messages after
        // onCreate returns. So the adapter exists before any reply calls onResume, even though it
        // is built after the request is sent.
        bankCardListAdapter = new BankCardListAdapter(this, MiaApplication.userSession.bankAccounts);
        lvBankCardList.setAdapter(bankCardListAdapter);
        bankCardListAdapter.setBankCardListHeightBasedOnChildren(lvBankCardList);

        lvBankCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(MyBankCardsActivity.this, BankCardInfoActivity.class);
                // putExtra model对象
                intent.putExtra(Constants.INTENT_KEY_BANK_ACCOUNT, (BankAccount) bankCardListAdapter.getItem(position));
                startActivity(intent);
            }
        });

        btnBindNewCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyBankCardsActivity.this, BindCardActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 银行卡使用情况显示更新
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the session list. This picks up cards added on other screens and also runs
        // after each server reply is applied.
        bankCardListAdapter.notifyDataSetChanged();
    }

    /**
     * 消息处理
     */
    public void setMessageHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Dismissed for every message, including unknown ones, so the dialog never stays
                // up after a reply.
                dismissLoadingDialog();

                // msg.what holds the route id that identifies which request this reply is for.
                if (msg.what == MiaApiRoute.BANK_ACCOUNT_FETCH.id) {
                    processBankAccountFetchResponse(msg);
                } else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
            }
        };
    }

    /**
     * 发送银行卡信息请求
     */
    private void sendBankAccountFetchRequest() {
        ObnovanRequest request = new ObnovanRequest();
        MiaApiHelper.sendRequest(this, MiaApiRoute.BANK_ACCOUNT_FETCH, request, Request.Method.GET);
    }

    /**
     * 得到银行卡信息回复，并解释
     *
     * @param msg
     */
    private void processBankAccountFetchResponse(Message msg) {
        // arg1 marks a normal response, and obj then holds JSON text that Gson parses.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            BankAccountResponse response = new Gson().fromJson(msg.obj.toString(), BankAccountResponse.class);

            // The list is cleared and rebuilt in place, so cards gone from the server disappear
            // and the adapter keeps its list object. Each bank is looked up from its code.
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                MiaApplication.userSession.bankAccounts.clear();

                for (BankAccountResponse.BankAccount responseAccount : response.bankAccounts) {
                    // 银行卡信息
                    BankAccount bankAccount = new BankAccount(responseAccount.accountId, responseAccount.maskedAccountNumber,
                            responseAccount.mobileNumber, Bank.getBankByCode(responseAccount.bankCode));

                    // 用户信息添加当前银行卡
                    MiaApplication.userSession.bankAccounts.add(bankAccount);
                }
                // Called directly only to notify the adapter. It also runs super.onResume again.
                onResume();
            } else if (response.status.code == MiaResponseCode.BANK_ACCOUNT_DOES_NOT_EXIST.code) {
                MiaApplication.userSession.bankAccounts.clear();
                onResume();
            } else {
                // Any other code leaves the list unchanged and shows the status detail in an
                // alert.
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }
}
