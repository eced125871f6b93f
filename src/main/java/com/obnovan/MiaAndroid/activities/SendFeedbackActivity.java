/*
 * Lets the user type feedback and send it to the server. onCreate finds the text field and the
 * send button, registers the field with an InputChecker under the FEEDBACK rule, and installs a
 * Handler and the click listener. A click validates with allFieldsAreValid, shows a loading dialog
 * and posts the text with the app's version name through MiaApiHelper. The reply comes back as a
 * Message to the handler, which closes the dialog and parses it.
 */
package com.obnovan.MiaAndroid.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.BuildConfig;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.InputCheckItem;
import com.obnovan.MiaAndroid.models.InputChecker;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.UserResponse;

public class SendFeedbackActivity extends MiaBaseActivity implements View.OnClickListener {

    private Button btnSend;
    private EditText etFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_send_feedback);
        initViews();
        addCheckItems();
        setMessageHandler();
        setClickListeners();
    }

    private void initViews() {
        etFeedback = (EditText) findViewById(R.id.et_feedback);
        btnSend = (Button) findViewById(R.id.btn_send);
    }

    /**
     * Must run after initViews, since the check item holds the EditText.
     */
    private void addCheckItems() {
        inputChecker = new InputChecker()
                .addCheckItem(new InputCheckItem(etFeedback, InputCheckItem.InputType.FEEDBACK));
    }

    public void setMessageHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The loading dialog is dismissed whatever the message, known or not.
                dismissLoadingDialog();

                if (msg.what == MiaApiRoute.FEEDBACK_CREATE.id) {
                    processFeedbackCreateResponse(msg);
                } else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
            }

        };
    }

    private void processFeedbackCreateResponse(Message msg) {
        // Only a NORMAL_RESPONSE is parsed, with its obj read as JSON for a UserResponse. On
        // success the field is cleared; any other status code shows the server's detail text.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            UserResponse userResponse = new Gson()
                    .fromJson(msg.obj.toString(), UserResponse.class);
            if (userResponse.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                MiaCommon.showNormalDialog("发送反馈成功", this, null, null);
                etFeedback.setText("");
            } else {
                Logger.getLogger().d(userResponse.status.code + "," + userResponse.status.detail);
                MiaCommon.showAlertDialog(userResponse.status.detail, this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void setClickListeners() {
        btnSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                // When validation fails, nothing is sent and no dialog is shown.
                if (allFieldsAreValid()) {
                    showLoadingDialog();
                    sendFeedbackCreateRequest();
                }
                break;
        }
    }

    private void sendFeedbackCreateRequest() {
        // Sends the feedback text as typed and the build's version name.
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("content", etFeedback.getText().toString())
                .addParameter("miaVersion", BuildConfig.VERSION_NAME);
        MiaApiHelper.sendRequest(this, MiaApiRoute.FEEDBACK_CREATE, request, Request.Method.POST);
    }
}
