/*
 * Lets a logged-in user change their password. A click first requires the two new-password fields
 * to match, then runs the registered check on the new password, and only then posts the old and
 * new passwords to the modify-password route. The handler parses the reply: success shows a toast
 * and closes the screen, a failure status shows the server's detail in a dialog, and logout
 * replies are dropped.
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
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.InputCheckItem;
import com.obnovan.MiaAndroid.models.InputChecker;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.UserResponse;

public class ChangePasswordActivity extends MiaBaseActivity {

    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etNewPasswordConfirm;
    private Button btnChangePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_change_password);

        initViews();
        addCheckItems();
        setMessageHandler();
        setOnClickListeners();
    }


    private void initViews() {
        etCurrentPassword = (EditText) findViewById(R.id.et_current_password);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        etNewPasswordConfirm = (EditText) findViewById(R.id.et_new_password_confirm);
        btnChangePassword = (Button) findViewById(R.id.btn_change_password);
    }

    private void addCheckItems() {
        // Only the new password is validated; the current password is not checked locally before
        // it is sent.
        inputChecker = new InputChecker()
                .addCheckItem(new InputCheckItem(etNewPassword, InputCheckItem.InputType.NEW_PASSWORD));
    }

    public void setMessageHandler(){
        // Messages are routed by msg.what; a logout reply is accepted and discarded, and anything
        // else is logged as unknown.
        this.handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == MiaApiRoute.USER_MODIFY_PASSWORD.id){
                    processUserResetPasswordResponse(msg);
                }
                else if (msg.what == MiaApiRoute.USER_LOGOUT.id){
                    // logout response is ignored
                }
                else{
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
            }
        };
    }

    private void processUserResetPasswordResponse(Message msg) {
        // Any arg1 other than NORMAL_RESPONSE is only logged, and the screen stays open.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE){
            UserResponse response = new Gson().fromJson(msg.obj.toString(), UserResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code){
                // user reset password success
                MiaCommon.showErrorToast(this, "修改密码成功");

                // Closes the screen directly once the server reports success.
                finish();
            }
            else {
                Logger.getLogger().d(response.status.code + "," +response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        }
        else{
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void setOnClickListeners() {
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The match check runs before the validator, so mismatched entries show only this
                // toast even when the new password would also fail validation.
                if (!etNewPassword.getText().toString().equals(etNewPasswordConfirm.getText().toString())){
                    MiaCommon.showErrorToast(ChangePasswordActivity.this, "新密码两次输入不一致");
                }
                else if (allFieldsAreValid()){
                    sendUserResetPasswordRequest();
                }
            }
        });
    }

    private void sendUserResetPasswordRequest(){
        ObnovanRequest request = new ObnovanRequest()
            .addParameter("oldPassword", etCurrentPassword.getText())
            .addParameter("newPassword", etNewPassword.getText());

        MiaApiHelper.sendRequest(this, MiaApiRoute.USER_MODIFY_PASSWORD, request, Request.Method.POST);
    }

    /**
     * Posts a logout for the session's mobile number; the handler above accepts its reply without
     * acting on it.
     */
    private void sendUserLogoutRequest(){
        ObnovanRequest request = new ObnovanRequest()
            .addParameter("mobileNumber", MiaApplication.userSession.mobileNumber);

        MiaApiHelper.sendRequest(this, MiaApiRoute.USER_LOGOUT, request, Request.Method.POST);
    }
}
