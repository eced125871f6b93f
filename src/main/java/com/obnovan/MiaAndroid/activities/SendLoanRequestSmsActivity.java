/*
 * Lets the user text a fundraising or app-invitation message to contacts handed over in the
 * launching intent, then closes once every part has been reported sent. onCreate reads the
 * contacts, shows their names, fills an editable text and a fixed link line, and registers a
 * receiver for the sent-status broadcast. A tap on send splits the combined text into parts and
 * sends each part to each contact with one shared PendingIntent. The receiver counts every report,
 * posts ORDER_SEND once on the first success when a loan is being shared, and finishes when the
 * count reaches parts times contacts. onDestroy unregisters the receiver.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.Contact;
import com.obnovan.MiaAndroid.models.LoanStatus;
import com.obnovan.MiaAndroid.models.SimpleContact;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SendLoanRequestSmsActivity extends MiaBaseActivity
        implements View.OnClickListener {
    /**
     * Threshold for the length reminder: the editable text plus the fixed line is compared against
     * it on every edit.
     */
    private static final int LENGTH_PER_SMS = 70;
    private ImageView ivEditContactList;
    private TextView tvShowContactsToSend;
    private TextView tvSmsLengthReminder;
    private TextView tvSmsFixedContent;
    private EditText etSmsEditableContent;
    private Button btnSend;

    private BroadcastReceiver broadcastReceiver;
    private ArrayList<Contact> contactsToSend;

    private PendingIntent sendPendingIntent;
    public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
    /**
     * Guards the ORDER_SEND post so it happens once, although a RESULT_OK broadcast arrives for
     * every part sent to every contact.
     */
    private boolean isSent = false;
    /**
     * Counts both successful and failed reports; the receiver uses it to decide when to finish.
     */
    private int numberOfReportsReceived = 0;
    /**
     * Set in sendSms; it stays zero until the send button is tapped.
     */
    private int partsPerSms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_send_sms);

        initViews();
        setEditContactListListener();
        getContactToSend();
        setContactList();
        setSmsFixContent();
        etSmsEditableContent.addTextChangedListener(new SmsContentWatcher());
        registerSendStatusReceiver();
        btnSend.setOnClickListener(this);
    }

    private void initViews() {
        ivEditContactList = (ImageView) findViewById(R.id.iv_edit_contact_list);
        tvShowContactsToSend = (TextView) findViewById(R.id.tv_show_contacts_to_send);
        tvSmsLengthReminder = (TextView) findViewById(R.id.tv_sms_length_reminder);
        etSmsEditableContent = (EditText) findViewById(R.id.et_sms_editable_content);
        tvSmsFixedContent = (TextView) findViewById(R.id.tv_sms_fixed_content);
        btnSend = (Button) findViewById(R.id.btn_send_sms);
    }


    private void setEditContactListListener() {
        ivEditContactList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void getContactToSend() {
        // getParcelableArrayListExtra returns null when the extra is absent, and setContactList
        // and sendSms iterate this list, so the caller must always supply it.
        contactsToSend = getIntent().getParcelableArrayListExtra(Constants.INTENT_KEY_CONTACTS);
    }

    private void setContactList() {
        // Joins names with commas and then drops the trailing one, e.g. "A,B," becomes "A,B"; an
        // empty list leaves the text empty.
        String contactList = "";
        for (Contact contact : contactsToSend) {
            contactList += contact.name + ",";
        }
        if (!contactList.isEmpty()) {
            contactList = contactList.substring(0, contactList.length() - 1);
        }
        tvShowContactsToSend.setText(contactList);
        tvShowContactsToSend.setMovementMethod(new ScrollingMovementMethod());
    }

    private void setSmsFixContent() {
        // With a loan being shared, the fixed line links to miaHome + "/o/" + the loan id;
        // otherwise it links to miaHome alone and a general invitation is prefilled.
        if (MiaApplication.loanRequestOnShare != null) {
            etSmsEditableContent.setText(MiaApplication.loanRequestOnShare.loanerName + "正向大家筹款，快来帮助TA吧！");
            tvSmsFixedContent.setText("了解详情：" + MiaApplication.miaHome + "/o/" + MiaApplication.loanRequestOnShare.id);
        }else {
            etSmsEditableContent.setText("我在使用【米啊】，一起来支持朋友的筹款，帮助朋友完成梦想吧！");
            tvSmsFixedContent.setText("了解详情：" + MiaApplication.miaHome.toString());
        }
    }

    private void registerSendStatusReceiver(){
        Intent sentIntent = new Intent(SENT_SMS_ACTION);
        // One PendingIntent with request code 0 and no flags is reused for every part, so each
        // report is told apart only by its result code, read through getResultCode.
        sendPendingIntent = PendingIntent.getBroadcast(this, 0, sentIntent,0);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()){
                    case Activity.RESULT_OK:
                        if (!isSent) {
                            if (MiaApplication.loanRequestOnShare != null) {
                                 sendOrderSendRequest();
                                 MiaApplication.loanRequestOnShare.loanStatus = LoanStatus.SENT;
                                 isSent = true;
                            }
                        }
                        break;
                    default:
                        Logger.getLogger().e("error=" + getResultCode());
                        break;
                }

                // Finish once a report has arrived for every part sent to every contact
                numberOfReportsReceived++;
                // Example: a message split into 3 parts and sent to 2 contacts finishes after the
                // 6th report, whether those reports succeeded or failed.
                if (numberOfReportsReceived == partsPerSms * contactsToSend.size()) {
                    dismissLoadingDialog();
                    finish();
                }
            }
        };

        registerReceiver(broadcastReceiver, new IntentFilter(SENT_SMS_ACTION));
    }

    /**
     * Sends the order id of the shared loan and a name/phone pair for each contact to ORDER_SEND;
     * it is called only when loanRequestOnShare is non-null.
     */
    private void sendOrderSendRequest() {
        ArrayList<SimpleContact> simpleContacts = new ArrayList<SimpleContact>();
        for (Contact contact : contactsToSend) {
            simpleContacts.add(new SimpleContact(contact.name, contact.phoneNumber));
        }

        ObnovanRequest request = new ObnovanRequest().addParameter("orderId",
                String.valueOf(MiaApplication.loanRequestOnShare.id)).addParameter("contacts", simpleContacts);
        MiaApiHelper.sendRequest(this, MiaApiRoute.ORDER_SEND, request, Request.Method.POST);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send_sms) {
            showLoadingDialog();
            MobclickAgent.onEvent(this, UmengEvent.SubmitOnSendSms);
            sendSms();
            // The result is set before any report arrives, so the caller receives 1 once the
            // receiver finishes this activity.
            setResult(1);
        }
    }

    private void sendSms() {
        for (Contact contact : contactsToSend) {
            SmsManager smsManager = SmsManager.getDefault();
            // The editable and fixed texts are joined with no separator before splitting. Each
            // contact gets the same text, so partsPerSms ends up the same on every pass.
            List<String> divideContents = smsManager.divideMessage(etSmsEditableContent.getText().toString()
                + tvSmsFixedContent.getText().toString());
            partsPerSms = divideContents.size();
            for (String text : divideContents) {
                smsManager.sendTextMessage(contact.phoneNumber, null, text, sendPendingIntent, null);
            }
        }
    }

    private class SmsContentWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Example: 60 editable characters plus a 15-character fixed line gives 75 > 70, so the
            // reminder shows; INVISIBLE keeps its space in the layout.
            if ((charSequence.length() + tvSmsFixedContent.length()) > LENGTH_PER_SMS) {
                tvSmsLengthReminder.setVisibility(View.VISIBLE);
            } else {
                tvSmsLengthReminder.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered in onCreate and must be unregistered here, before
        // super.onDestroy.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }
}
