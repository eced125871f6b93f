/*
 * Resets a forgotten password using a code sent to the user's mobile number. The verification-code
 * button checks only the number field before requesting a code, while the reset button checks all
 * fields before sending the number, code, new password and device id. Requests go out through
 * MiaApiHelper, and replies come back as Messages on the handler: what holds the route id, arg1
 * the response kind and obj the JSON body. A successful reset shows a dialog whose confirmation
 * reaches executePostConfirm, which finishes this screen.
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
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.DeviceInfo;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.InputCheckItem;
import com.obnovan.MiaAndroid.models.InputChecker;
import com.obnovan.MiaAndroid.models.MobileVerificationPurposeType;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.MobileSendVerificationResponse;
import com.obnovan.MiaAndroid.models.response.UserResponse;
import com.obnovan.MiaAndroid.resources.ButtonTimer;

public class UserForgetPasswordActivity extends MiaBaseActivity implements View.OnClickListener, MiaCommon.IDialogCallback {
    private EditText etMobileNumber;
    private EditText etVerificationCode;
    private EditText etNewPassword;

    private Button btnGetVerificationCode;
    private Button btnPasswordReset;

    private ButtonTimer buttonTimer;

    /**
     * Holds only the number check, so a code can be requested before the code and password fields
     * are filled.
     */
    private InputChecker mobileNumberChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_user_reset_password);
        // Sets the inherited handler field before any request can be sent, so no reply arrives
        // without a receiver.
        setMessageHandler();
        initViews();
        addCheckItems();
        // Built after initViews because it needs the verification-code button reference.
        buttonTimer = new ButtonTimer(btnGetVerificationCode, Configuration.BUTTON_TOTAL_WAIT_TIME_MILLIS, Configuration.BUTTON_TICK_INTERVAL_MILLIS);
        setOnClickListener();
    }

    private void initViews() {
        etMobileNumber = (EditText) findViewById(R.id.et_mobile_number);
        etVerificationCode = (EditText) findViewById(R.id.et_verification_code);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        btnGetVerificationCode = (Button) findViewById(R.id.btn_get_verification_code);
        btnPasswordReset = (Button) findViewById(R.id.btn_password_reset);
    }

    private void addCheckItems() {
        // Full set of checks for the reset request: number, code and new password, stored in the
        // inherited inputChecker field.
        inputChecker = new InputChecker()
                .addCheckItem(new InputCheckItem(etMobileNumber, InputCheckItem.InputType.MOBILE_NUMBER))
                .addCheckItem(new InputCheckItem(etVerificationCode, InputCheckItem.InputType.VERIFICATION_CODE))
                .addCheckItem(new InputCheckItem(etNewPassword, InputCheckItem.InputType.NEW_PASSWORD));

        mobileNumberChecker = new InputChecker()
                .addCheckItem(new InputCheckItem(etMobileNumber, InputCheckItem.InputType.MOBILE_NUMBER));
    }

    private void setOnClickListener() {
        btnGetVerificationCode.setOnClickListener(this);
        btnPasswordReset.setOnClickListener(this);
    }

    public void setMessageHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.what carries the id of the route the reply belongs to; any other id is
                // logged and shown in an alert.
                if (msg.what == MiaApiRoute.USER_FORGET_PASSWORD.id) {
                    processUserForgetPasswordResponse(msg);
                } else if (msg.what == MiaApiRoute.MOBILE_SEND_VERIFICATION.id) {
                    processMobileSendVerificationResponse(msg);
                } else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                    MiaCommon.showAlertDialog("未知消息" + msg.toString(), UserForgetPasswordActivity.this);
                }
            }
        };
    }

    private void processMobileSendVerificationResponse(Message msg) {
        // Only NORMAL_RESPONSE means obj holds a JSON body to parse; other kinds are only logged,
        // with no dialog.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            Gson gson = new Gson();
            MobileSendVerificationResponse mobileSendVerificationResponse =
                    gson.fromJson(msg.obj.toString(), MobileSendVerificationResponse.class);

            // Only failures are shown; on success nothing happens here because the button timer is
            // already running.
            if (mobileSendVerificationResponse.status.code != MiaResponseCode.COMMON_SUCCESS.code) {
                Logger.getLogger().d(mobileSendVerificationResponse.status.code + "," + mobileSendVerificationResponse.status.detail);
                MiaCommon.showAlertDialog(mobileSendVerificationResponse.status.detail, this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void processUserForgetPasswordResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            Gson gson = new Gson();
            UserResponse userResponse = gson.fromJson(msg.obj.toString(), UserResponse.class);
            // Dismissed before the status check, so both the success and failure dialogs appear
            // without the loading indicator.
            dismissLoadingDialog();

            if (userResponse.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // Passing this as the callback with LOGOUT makes the dialog's confirmation call
                // executePostConfirm below.
                MiaCommon.showNormalDialog("重置密码成功，请登录", this, this,
                        MiaCommon.IDialogCallback.CallBackType.LOGOUT);
            } else {
                Logger.getLogger().d(userResponse.status.code + "," + userResponse.status.detail);
                MiaCommon.showAlertDialog(userResponse.status.detail, this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    @Override
    public void executePostConfirm(MiaCommon.IDialogCallback.CallBackType callbackType) {
        // Only LOGOUT is acted on; other callback types do nothing.
        if (callbackType == MiaCommon.IDialogCallback.CallBackType.LOGOUT) {
            jumpToUserLogin();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_get_verification_code:
                if (mobileNumberChecker.allItemsAreValid(this)) {
                    etVerificationCode.requestFocus();
                    // The button is disabled and the timer started before the request is sent, so
                    // repeated taps cannot send duplicate code requests.
                    btnGetVerificationCode.setClickable(false);
                    buttonTimer.start();
                    sendMobileSendVerificationRequest();
                }
                break;
            case R.id.btn_password_reset:
                if (allFieldsAreValid()) {
                    showLoadingDialog();
                    sendUserForgetPasswordRequest();
                }
                break;
            default:
                break;
        }
    }

    private void sendMobileSendVerificationRequest() {
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("mobileNumber", etMobileNumber.getText().toString())
                .addParameter("verificationPurpose", MobileVerificationPurposeType.RESET_PASSWORD.charCode);
        MiaApiHelper.sendRequest(this, MiaApiRoute.MOBILE_SEND_VERIFICATION, request, Request.Method.POST);
    }

    private void sendUserForgetPasswordRequest() {
        ObnovanRequest miaUserRequest = new ObnovanRequest()
                .addParameter("mobileNumber", etMobileNumber.getText().toString())
                .addParameter("verificationCode", etVerificationCode.getText().toString())
                .addParameter("password", etNewPassword.getText().toString())
                .addParameter("deviceToken", DeviceInfo.getDeviceId(this));
        MiaApiHelper.sendRequest(this, MiaApiRoute.USER_FORGET_PASSWORD, miaUserRequest, Request.Method.POST);
    }

    /**
     * Login is reached by finishing this activity rather than starting a new one, so the screen
     * beneath it in the back stack shows again.
     */
    private void jumpToUserLogin() {
        this.finish();
    }
}
