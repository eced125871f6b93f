/*
 * Submits the user's real name and ID number for an identity check and, on success, chains two
 * more requests before leaving. A verify reply whose userVerification maps to VERIFIED stores the
 * new session and fetches configuration. A config reply refreshes Configuration; if the app
 * version meets the minimum, it posts push-client registration, opens the main page and finishes.
 * One loading dialog spans the verify and config requests, so it closes either on a failure path
 * or when the config reply arrives.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.obnovan.MiaAndroid.BuildConfig;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.DeviceInfo;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.InputCheckItem;
import com.obnovan.MiaAndroid.models.InputChecker;
import com.obnovan.MiaAndroid.models.UserSession;
import com.obnovan.MiaAndroid.models.UserVerificationType;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.ConfigResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.UserResponse;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户进行认证；认证成功后，向后台请求配置信息，更新配置，并初始化个推；之后跳转到主页
 */
public class UserVerifyNameAndIdNumberActivity extends MiaBaseActivity implements View.OnClickListener {
    private EditText etRealName;
    private EditText etIdNumber;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_verify_name_and_id_number);

        // Views are found before the checkers are built on them, and the handler is set before the
        // confirm button can send anything.
        initViews();
        addCheckItems();
        setMessageHandler();
        btnConfirm.setOnClickListener(this);
    }

    private void initViews() {
        etRealName = (EditText) findViewById(R.id.et_real_name);
        etIdNumber = (EditText) findViewById(R.id.et_id_number);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void addCheckItems() {
        inputChecker = new InputChecker()
                .addCheckItem(new InputCheckItem(etRealName, InputCheckItem.InputType.NAME))
                .addCheckItem(new InputCheckItem(etIdNumber, InputCheckItem.InputType.IDENTITY_NUMBER));
    }

    public void setMessageHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // The verify reply does not close the dialog itself, because on success the dialog
                // stays up through the config fetch. The push-init reply is ignored; that request
                // is sent just before finish.
                if (msg.what == MiaApiRoute.USER_VERIFY_IDENTITY.id) {
                    processUserVerifyIdentityResponse(msg);
                } else if (msg.what == MiaApiRoute.CONFIG_FETCH.id) {
                    dismissLoadingDialog();
                    processConfigFetchResponse(msg);
                } else if (msg.what == MiaApiRoute.GETUI_INIT.id) {
                    // 推送初始化的返回不做处理
                } else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
            }
        };
    }

    private void processUserVerifyIdentityResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            Gson gson = new Gson();
            UserResponse response = gson.fromJson(msg.obj.toString(), UserResponse.class);
            // 和后台交互未发生异常
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // A successful call can still return a user who is not verified. Only VERIFIED
                // proceeds; any other value closes the dialog and asks the user to correct the
                // name and ID.
                if (UserVerificationType.fromCharCode(response.userVerification) ==
                        UserVerificationType.VERIFIED) {
                    MiaApplication.userSession = new UserSession(response);
                    sendConfigFetchRequest();
                } else {
                    dismissLoadingDialog();
                    MiaCommon.showAlertDialog("无法验证您的姓名和身份证号，请修正并重新尝试！", this);
                }
            } else {
                // 与后台交互发生异常
                dismissLoadingDialog();
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, UserVerifyNameAndIdNumberActivity.this);
            }
        } else {
            // 网络异常
            dismissLoadingDialog();
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void processConfigFetchResponse(Message msg) {
        // The dialog is already closed by the time this runs. A network failure is only logged,
        // which leaves the user on this screen with the verified session already stored.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            Gson gson = new Gson();
            ConfigResponse response = gson.fromJson(msg.obj.toString(), ConfigResponse.class);
            // 和后台交互未发生异常
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // 刷新配置
                Configuration.fromServer(response);
                // 版本检查
                if (BuildConfig.VERSION_NAME.compareTo(Configuration.SUPPORT_MIN_VERSION) < 0) {
                    MiaCommon.showAlertDialog("您使用的米啊版本过低，请更新到最新版后使用", this);
                } else {
                    sendGetuiInitRequest();
                    jumpToMainPage();
                    finish();
                }
            } else {
                // 与后台交互发生异常
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        } else {
            // 网络异常
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                if (allFieldsAreValid()) {
                    MobclickAgent.onEvent(this, UmengEvent.VerificationSubmitOnVerification);
                    showLoadingDialog();
                    sendUserVerifyIdentityRequest();
                }
                break;
        }
    }

    private void jumpToMainPage() {
        Intent intent = new Intent(this, MainPageActivity.class);
        startActivity(intent);
    }

    private void sendUserVerifyIdentityRequest() {
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("userName", etRealName.getText().toString())
                .addParameter("identityNumber", etIdNumber.getText().toString());
        MiaApiHelper.sendRequest(this, MiaApiRoute.USER_VERIFY_IDENTITY, request, Request.Method.POST);
    }

    private void sendConfigFetchRequest() {
        // The config request is a GET whose only parameter is the platform type.
        ObnovanRequest request = new ObnovanRequest().addParameter("platform", Configuration.platFormType);
        MiaApiHelper.sendRequest(this, MiaApiRoute.CONFIG_FETCH, request, Request.Method.GET);
    }

    private void sendGetuiInitRequest() {
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("deviceToken", DeviceInfo.getDeviceId(this))
                .addParameter("clientId", PushManager.getInstance().getClientid(getApplicationContext()));
        MiaApiHelper.sendRequest(this, MiaApiRoute.GETUI_INIT, request, Request.Method.POST);
    }
}
