/*
 * Runs the sign-up screen, where the user enters a mobile number, a new password and an SMS code,
 * and must tick the license box before registering. Clicks validate the input and post requests
 * through MiaApiHelper. Each server reply comes back as a Message to the handler, which closes the
 * loading dialog and dispatches on msg.what, matched against MiaApiRoute ids. A successful code
 * request locks its button behind a countdown. A successful registration stores the session and
 * the mobile number, asks whether contacts may be synced, then opens name and ID verification and
 * closes this screen.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Constants;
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
import com.obnovan.MiaAndroid.models.MobileVerificationPurposeType;
import com.obnovan.MiaAndroid.models.SimpleContact;
import com.obnovan.MiaAndroid.models.UserSession;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.MobileSendVerificationResponse;
import com.obnovan.MiaAndroid.models.response.UserResponse;
import com.obnovan.MiaAndroid.resources.ButtonTimer;
import com.obnovan.MiaAndroid.utilities.LocalStorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class UserRegisterActivity extends MiaBaseActivity implements View.OnClickListener {
    private EditText etMobileNumber;
    private EditText etPassword;
    private EditText etVerificationCode;
    private Button btnGetVerificationCode;
    private CheckBox cbAgreeToLicense;
    private TextView tvServiceContract;
    private Button btnUserRegister;
    private TextView tvLoginExistingUser;
    /**
     * Counts down on the get-code button once a code has been sent, using the total wait and tick
     * interval from Configuration.
     */
    private ButtonTimer buttonTimer;

    /** 获取验证码前单独检查手机号 */
    private InputChecker mobileNumberChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_user_register);

        // The handler is installed before anything can send a request. initViews must run before
        // the checkers, the checkbox listener and ButtonTimer, because each of them takes the view
        // references it fills in.
        setMessageHandler();
        initViews();
        addCheckItems();
        setCheckboxListener();
        buttonTimer = new ButtonTimer(btnGetVerificationCode, Configuration.BUTTON_TOTAL_WAIT_TIME_MILLIS, Configuration.BUTTON_TICK_INTERVAL_MILLIS);
        setOnClickListener();
    }

    private void initViews() {
        etMobileNumber = (EditText) findViewById(R.id.et_mobile_number);
        etPassword = (EditText) findViewById(R.id.et_password);
        etVerificationCode = (EditText) findViewById(R.id.et_verification_code);
        btnGetVerificationCode = (Button) findViewById(R.id.btn_get_verification_code);
        cbAgreeToLicense = (CheckBox) findViewById(R.id.cb_agree_to_license);
        tvServiceContract = (TextView) findViewById(R.id.tv_service_contract);
        btnUserRegister = (Button) findViewById(R.id.btn_user_register);
        tvLoginExistingUser = (TextView) findViewById(R.id.tv_login_with_existing_account);
    }

    private void addCheckItems() {
        // inputChecker is not declared here, so it is the base-class field; it covers all three
        // fields for the register click. mobileNumberChecker covers only the mobile number, so a
        // code can be requested before the password and code are filled in.
        inputChecker = new InputChecker()
                .addCheckItem(new InputCheckItem(etMobileNumber, InputCheckItem.InputType.MOBILE_NUMBER))
                .addCheckItem(new InputCheckItem(etPassword, InputCheckItem.InputType.NEW_PASSWORD))
                .addCheckItem(new InputCheckItem(etVerificationCode, InputCheckItem.InputType.VERIFICATION_CODE));

        mobileNumberChecker = new InputChecker()
                .addCheckItem(new InputCheckItem(etMobileNumber, InputCheckItem.InputType.MOBILE_NUMBER));
    }

    private void setOnClickListener() {
        btnGetVerificationCode.setOnClickListener(this);
        tvServiceContract.setOnClickListener(this);
        btnUserRegister.setOnClickListener(this);
        tvLoginExistingUser.setOnClickListener(this);
    }

    private void setCheckboxListener() {
        // The register button's clickability follows the checkbox only from the first change on;
        // until then it keeps whatever state the layout gives it. While the box is unchecked, taps
        // on the button do not reach onClick.
        cbAgreeToLicense.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnUserRegister.setClickable(true);
                } else {
                    btnUserRegister.setClickable(false);
                }
            }
        });
    }

    public void setMessageHandler() {
        // Every reply, whatever its route, closes the loading dialog before dispatch. Routes are
        // told apart by msg.what, which carries the MiaApiRoute id of the request. Anything
        // unrecognised is logged and also shown to the user in an alert.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // 关闭正在等待的通讯框
                dismissLoadingDialog();

                if (msg.what == MiaApiRoute.USER_REGISTER.id) {
                    processUserRegisterResponse(msg);
                } else if (msg.what == MiaApiRoute.MOBILE_SEND_VERIFICATION.id) {
                    processMobileSendVerificationResponse(msg);
                } else if (msg.what == MiaApiRoute.USER_SYNC_CONTACTS.id) {
                    processUserSyncContactsResponse();
                } else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                    dismissLoadingDialog();
                    MiaCommon.showAlertDialog("未知消息" + msg.toString(), UserRegisterActivity.this);
                }
            }
        };
    }

    private void processUserRegisterResponse(Message msg) {
        // arg1 separates a normal reply from a transport failure, and only a normal reply carries
        // JSON in msg.obj, which Gson maps onto UserResponse. A network failure on this path is
        // only logged and no alert is shown.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            Gson gson = new Gson();
            UserResponse response = gson.fromJson(msg.obj.toString(), UserResponse.class);
            // 和后台交互未发生异常
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // 注册成功
                MiaApplication.userSession = new UserSession(response);
                // The mobile number saved locally is read from the text field rather than from the
                // response, so it is stored exactly as typed.
                LocalStorageUtils.saveStringToSharedPreferences(UserRegisterActivity.this,
                        Constants.LOCAL_STORAGE_KEY_USER_MOBILE, etMobileNumber.getText().toString());
                // The dialog cannot be cancelled, so the user must pick one of its buttons. Both
                // buttons open the verification screen and finish this activity; only the allow
                // button first reads the device contacts and posts them.
                new AlertDialog.Builder(UserRegisterActivity.this)
                        .setTitle("友情提示")
                        .setMessage("米啊需要同步您的通讯录才能帮您找到更多借款好友哦；请您放心同步，我们将保护您的隐私！")
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                sendUserSyncContactsRequest();
                                jumpToUserVerifyNameAndIdNumber();
                                finish();
                            }
                        })
                        .setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                jumpToUserVerifyNameAndIdNumber();
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).
                        setCancelable(false).
                        show();
            } else {
                // 与后台交互发生异常
                dismissLoadingDialog();
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, UserRegisterActivity.this);
            }
        } else {
            // 网络异常
            dismissLoadingDialog();
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void processMobileSendVerificationResponse(Message msg) {
        // On success the get-code button stops accepting taps and ButtonTimer starts its countdown
        // on it. On a server error the button stays as it was and the status detail is shown in an
        // alert.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            // 请求成功，解析返回数据
            Gson gson = new Gson();
            MobileSendVerificationResponse response = gson.fromJson(msg.obj.toString(), MobileSendVerificationResponse.class);
            // 和后台交互未发生异常
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                btnGetVerificationCode.setClickable(false);
                buttonTimer.start();
            } else {
                // 与后台交互发生异常
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, UserRegisterActivity.this);
            }
        } else {
            // 网络异常
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void processUserSyncContactsResponse() {

    }

    @Override
    public void onClick(View v) {
        // The get-code path checks only the mobile number, moves focus to the code field and then
        // sends. The register path needs every field valid. In both paths the loading dialog opens
        // before the request, and the handler closes it when the reply arrives.
        switch (v.getId()) {
            case R.id.btn_get_verification_code:
                if (mobileNumberChecker.allItemsAreValid(this)) {
                    MobclickAgent.onEvent(this, UmengEvent.GetVerificationCodeOnRegister);
                    etVerificationCode.requestFocus();
                    showLoadingDialog();
                    sendMobileSendVerificationRequest();
                }
                break;
            case R.id.tv_service_contract:
                jumpToServiceContract();
                break;
            case R.id.btn_user_register:
                if (allFieldsAreValid()) {
                    MobclickAgent.onEvent(this, UmengEvent.RegisterSubmitOnRegister);
                    showLoadingDialog();
                    sendUserRegisterRequest();
                }
                break;
            case R.id.tv_login_with_existing_account:
                // Returns to the previous screen in the back stack and closes this one.
                onBackPressed();
                finish();
                break;
        }
    }

    private void jumpToServiceContract() {
        Intent intent = new Intent(this, ServiceContractActivity.class);
        startActivity(intent);
    }

    private void jumpToUserVerifyNameAndIdNumber() {
        Intent intent = new Intent(this, UserVerifyNameAndIdNumberActivity.class);
        startActivity(intent);
    }

    private void sendMobileSendVerificationRequest() {
        // verificationPurpose carries the REGISTER char code alongside the number the code should
        // go to.
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("mobileNumber", etMobileNumber.getText().toString())
                .addParameter("verificationPurpose", MobileVerificationPurposeType.REGISTER.charCode);
        MiaApiHelper.sendRequest(this, MiaApiRoute.MOBILE_SEND_VERIFICATION, request, Request.Method.POST);
    }

    private void sendUserRegisterRequest() {
        // All values are read from the fields at click time, after allFieldsAreValid has passed,
        // and the device id goes along as deviceToken.
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("mobileNumber", etMobileNumber.getText().toString())
                .addParameter("verificationCode", etVerificationCode.getText().toString())
                .addParameter("password", etPassword.getText().toString())
                .addParameter("deviceToken", DeviceInfo.getDeviceId(this));
        MiaApiHelper.sendRequest(this, MiaApiRoute.USER_REGISTER, request, Request.Method.POST);
    }

    private void sendUserSyncContactsRequest() {
        // Contacts are read from the device only after the user allows syncing, and the whole list
        // is sent as the single "contacts" parameter. No loading dialog is opened for this
        // request.
        ArrayList<SimpleContact> simpleContacts = DeviceInfo.getPhoneSimpleContacts(this);
        ObnovanRequest request = new ObnovanRequest().addParameter("contacts", simpleContacts);
        MiaApiHelper.sendRequest(this, MiaApiRoute.USER_SYNC_CONTACTS, request, Request.Method.POST);
    }
}
