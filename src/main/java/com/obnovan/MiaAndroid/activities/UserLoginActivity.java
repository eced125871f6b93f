/*
 * Login screen where the user picks a backend from a spinner (test, production or a typed custom
 * address) and signs in with mobile number and password. The chosen base URLs are written into
 * static fields on MiaApplication before any request goes out. Pressing login validates the form
 * and shows a loading dialog. It then fetches server configuration, checks the minimum supported
 * version, and only then posts the login. Every reply arrives as a Message on the handler, keyed
 * by route id. A successful login stores the session globally, remembers the mobile number and
 * custom address, and routes by verification type.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.obnovan.MiaAndroid.BuildConfig;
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
import com.obnovan.MiaAndroid.models.ServerType;
import com.obnovan.MiaAndroid.models.UserSession;
import com.obnovan.MiaAndroid.models.UserVerificationType;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.ConfigResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.UserResponse;
import com.obnovan.MiaAndroid.resources.ClearableEditText;
import com.obnovan.MiaAndroid.utilities.LocalStorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户登录
 */

public class UserLoginActivity extends MiaBaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private ClearableEditText cetMobileNumber;
    private EditText etPassword;
    private Button btnLogin;
    private TextView tvRegister, tvForgetPassword;
    private EditText etCustomIp;
    private Spinner spnSelectServer;
    /**
     * Base URLs most recently chosen, set either by a spinner selection or by the custom-address
     * check on click, and always pushed on to MiaApplication together.
     */
    private String urlMia;
    private String urlQiniu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null global session means someone is already logged in, so this screen closes
        // itself; the remaining onCreate steps still run, because finish() does not return early.
        this.finishIfLaunchedFromNotification();

        setContentView(R.layout.layout_user_login);

        // initViews must come first, since every later step reads the view fields it fills in.
        this.initViews();
        this.addSpinnerInfo();
        this.addCheckItems();
        this.setMessageHandler();
        this.setOnClickListener();
    }

    /**
     * 页面重新显示时，重新填充表单（即上次登录的 手机号、customIp），并清空密码。
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from register or forgot-password refills the saved
        // mobile and address and always wipes the password.
        this.fillViewData();
    }

    private void finishIfLaunchedFromNotification() {
        if (MiaApplication.userSession != null) {
            this.finish();
        }
    }

    private void initViews() {
        this.cetMobileNumber = (ClearableEditText) this.findViewById(R.id.cet_login_mobile_number);
        this.etPassword = (EditText) this.findViewById(R.id.et_login_password);
        this.btnLogin = (Button) this.findViewById(R.id.btn_login);
        this.tvRegister = (TextView) this.findViewById(R.id.tv_register);
        this.tvForgetPassword = (TextView) this.findViewById(R.id.tv_forget_password);
        this.etCustomIp = (EditText) this.findViewById(R.id.et_custom_ip);
        this.spnSelectServer = (Spinner) this.findViewById(R.id.spn_select_server);
    }

    private void fillViewData() {
        String lastLoggedInMobile = LocalStorageUtils.getStringFromSharedPreferences(this, Constants.LOCAL_STORAGE_KEY_USER_MOBILE, "");
        this.cetMobileNumber.setText(lastLoggedInMobile);
        // Places the cursor after the restored number; with the empty default the position is 0.
        this.cetMobileNumber.setSelection(lastLoggedInMobile.length());
        this.etPassword.setText("");

        String lastLoggedInIp = LocalStorageUtils.getStringFromSharedPreferences(this, Constants.LOCAL_STORAGE_KEY_CUSTOM_IP, "");
        this.etCustomIp.setText(lastLoggedInIp);
    }

    private void addSpinnerInfo() {
        this.spnSelectServer.setVisibility(View.VISIBLE);
        List<ServerType> serverList = new ArrayList<>();
        // Spinner positions follow the enum's declaration order, and onItemSelected treats
        // position 0 as test, 1 as production and any other as custom.
        serverList.addAll(Arrays.asList(ServerType.values()));
        ArrayAdapter<ServerType> serverTypeArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, serverList);

        //Spinner中的显示样式
        serverTypeArrayAdapter.setDropDownViewResource(R.layout.layout_dropdown_server_item);

        //设置Spinner显示数据
        this.spnSelectServer.setAdapter(serverTypeArrayAdapter);

        // With no saved value the default 0 selects the test server on first launch.
        int lastSelectedServer = LocalStorageUtils.getIntFromSharedPreferences(this, Constants.LOCAL_STORAGE_KEY_SERVER_TYPE, 0);
        this.spnSelectServer.setSelection(lastSelectedServer);
    }

    private void addCheckItems() {
        // Rules read later by allFieldsAreValid on login: the mobile field as a mobile number, the
        // password under login-password rules.
        this.inputChecker = new InputChecker()
                .addCheckItem(new InputCheckItem(this.cetMobileNumber, InputCheckItem.InputType.MOBILE_NUMBER))
                .addCheckItem(new InputCheckItem(this.etPassword, InputCheckItem.InputType.PASSWORD_TO_LOGIN));
    }

    private void setOnClickListener() {
        this.btnLogin.setOnClickListener(this);
        this.tvRegister.setOnClickListener(this);
        this.tvForgetPassword.setOnClickListener(this);
        this.spnSelectServer.setOnItemSelectedListener(this);
    }

    public void setMessageHandler() {
        // The replies are told apart by msg.what, which holds a route id. msg.arg1 tells a normal
        // response from any other outcome.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The loading dialog is not dismissed here, because a good config reply leads
                // straight into the login request while it stays shown.
                if (msg.what == MiaApiRoute.CONFIG_FETCH.id) {
                    UserLoginActivity.this.processConfigFetchResponse(msg);
                } else if (msg.what == MiaApiRoute.USER_LOGIN.id) {
                    UserLoginActivity.this.dismissLoadingDialog();
                    UserLoginActivity.this.processUserLoginResponse(msg);
                } else if (msg.what != MiaApiRoute.GETUI_INIT.id) {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
            }
        };
    }

    private void processConfigFetchResponse(Message msg) {
        // Every path that does not continue to login dismisses the dialog, so it never stays on
        // screen after a config failure.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            ConfigResponse response = new Gson().fromJson(msg.obj.toString(), ConfigResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // Configuration is filled from the server first, so SUPPORT_MIN_VERSION holds the
                // server's value before the comparison below.
                Configuration.fromServer(response);
                // The check is String.compareTo between the app's version name and the server
                // minimum; login proceeds only when the result is not negative.
                if (BuildConfig.VERSION_NAME.compareTo(Configuration.SUPPORT_MIN_VERSION) < 0) {
                    this.dismissLoadingDialog();
                    MiaCommon.showAlertDialog("您使用的米啊版本过低，请更新到最新版后使用", this);
                } else {
                    this.sendUserLoginRequest();
                }
            } else {
                this.dismissLoadingDialog();
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        } else {
            this.dismissLoadingDialog();
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void processUserLoginResponse(Message msg) {
        // The handler has already dismissed the loading dialog before this runs, so no branch here
        // has to do it.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            UserResponse response = new Gson().fromJson(msg.obj.toString(), UserResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {

                // 登录成功，保存UserSession
                MiaApplication.userSession = new UserSession(response);
                // 因为此时是初始化时（登录）获取token，所以设为当前时间
                MiaApplication.lastUserTokenRefreshTimestamp = System.currentTimeMillis();

                // The number is saved only after a successful login, so fillViewData prefills the
                // last number that actually worked.
                LocalStorageUtils.saveStringToSharedPreferences(this, Constants.LOCAL_STORAGE_KEY_USER_MOBILE, this.cetMobileNumber.getText().toString());

                // The custom address is kept only when custom-server mode is active, that is, when
                // the field is visible.
                if (this.etCustomIp.getVisibility() == View.VISIBLE) {
                    LocalStorageUtils.saveStringToSharedPreferences(this, Constants.LOCAL_STORAGE_KEY_CUSTOM_IP, this.etCustomIp.getText().toString());
                }

                // A verified user goes to the main page and this screen finishes, so Back will not
                // return here. An unverified user opens the verification screen with login left
                // underneath.
                if (MiaApplication.userSession.userVerificationType.equals(UserVerificationType.VERIFIED)) {
                    this.sendGetuiInitRequest();
                    this.jumpToMainPage();
                    this.finish();
                } else if (MiaApplication.userSession.userVerificationType.equals(UserVerificationType.UNVERIFIED)) {
                    this.jumpToUserVerifyNameAndIdNumber();
                } else {
                    Logger.getLogger().d(response.status.code + "," + response.status.detail);
                    MiaCommon.showAlertDialog("Unknown verification type: " + MiaApplication.userSession.userVerificationType, this);
                }

            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // The custom address is checked before any click is handled, including register and
        // forgot-password, so those flows also use the custom server. An invalid address blocks
        // all three actions.
        if (this.etCustomIp.getVisibility() == View.VISIBLE && !this.checkCustomIpAndSetConnectServerUrl()) {
            MiaCommon.showNormalToast(this, "输入的IP地址无效!");
        } else {
            switch (v.getId()) {
                case R.id.btn_login:
                    // The config request is sent before login; the handler chains to
                    // sendUserLoginRequest only if config succeeds and the version is supported.
                    if (this.allFieldsAreValid()) {
                        this.showLoadingDialog();
                        // 先获取服务器配置信息再进行登录请求
                        this.sendConfigFetchRequest();
                    }
                    break;
                case R.id.tv_forget_password:
                    this.jumpToForgetPassword();
                    break;
                case R.id.tv_register:
                    // Records an analytics event for register being opened from the login screen
                    // before navigating.
                    MobclickAgent.onEvent(this, UmengEvent.RegisterOnLogin);
                    this.jumpToUserRegister();
                    break;
            }

        }
    }

    private void sendUserLoginRequest() {
        ObnovanRequest obnovanRequest = new ObnovanRequest()
                .addParameter("mobileNumber", this.cetMobileNumber.getText().toString())
                .addParameter("password", this.etPassword.getText().toString())
                .addParameter("deviceToken", DeviceInfo.getDeviceId(this));
        MiaApiHelper.sendRequest(this, MiaApiRoute.USER_LOGIN, obnovanRequest, Request.Method.POST);
    }

    private void sendConfigFetchRequest() {
        ObnovanRequest obnovanRequest = new ObnovanRequest()
                .addParameter("platform", Configuration.platFormType);
        MiaApiHelper.sendRequest(this, MiaApiRoute.CONFIG_FETCH, obnovanRequest, Request.Method.GET);
    }

    private void sendGetuiInitRequest() {
        // 初始化个推推送
        ObnovanRequest obnovanRequest = new ObnovanRequest()
                .addParameter("deviceToken", DeviceInfo.getDeviceId(this))
                .addParameter("clientId", PushManager.getInstance().getClientid(this.getApplicationContext()));
        MiaApiHelper.sendRequest(this, MiaApiRoute.GETUI_INIT, obnovanRequest, Request.Method.POST);
    }


    private void jumpToUserVerifyNameAndIdNumber() {
        Intent intent = new Intent(this, UserVerifyNameAndIdNumberActivity.class);
        this.startActivity(intent);
    }

    private void jumpToForgetPassword() {
        Intent intent = new Intent(this, UserForgetPasswordActivity.class);
        this.startActivity(intent);
    }

    private void jumpToMainPage() {
        Intent intent = new Intent(this, MainPageActivity.class);
        this.startActivity(intent);
    }

    private void jumpToUserRegister() {
        Intent intent = new Intent(this, UserRegisterActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The app is sent to the background instead of finishing, so Back from login never exposes
        // an earlier screen.
        this.moveTaskToBack(true);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) parent.getChildAt(0)).setTextColor(this.getResources().getColor(R.color.white));
        ((TextView) parent.getChildAt(0)).setTextSize(16.0f);
        // The position is saved on every selection, so addSpinnerInfo restores the same server on
        // the next launch.
        LocalStorageUtils.saveIntToSharedPreferences(this, Constants.LOCAL_STORAGE_KEY_SERVER_TYPE, position);
        if (position == 0) {
            // 测试服务器
            this.etCustomIp.setVisibility(View.GONE);
            this.urlMia = "http://test.app.example";
            this.urlQiniu = "http://cdn-test.app.example";
            this.setConnectServerUrl(this.urlMia, this.urlQiniu);
            MiaCommon.showNormalToast(this, "测试服务器");
        } else if (position == 1) {
            // 生产服务器
            this.etCustomIp.setVisibility(View.GONE);
            this.urlMia = "https://app.example";
            this.urlQiniu = "http://cdn.app.example";
            this.setConnectServerUrl(this.urlMia, this.urlQiniu);
            MiaCommon.showNormalToast(this, "生产服务器");
        } else {
            // 指定服务器
            this.etCustomIp.setVisibility(View.VISIBLE);
            // Custom mode sets no URLs here; checkCustomIpAndSetConnectServerUrl builds them from
            // the typed address on the next click.
            MiaCommon.showNormalToast(this, "指定服务器");

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * 正则表达式验证IP合法性，如果返回true表示符合要求
     */
    private boolean validateIp(String ip) {
        Pattern pattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }


    private boolean validateUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            Logger.getLogger().e("米啊或七牛 URL 错误：" + url);
            return false;
        }
    }

    private boolean checkCustomIpAndSetConnectServerUrl() {

        if (this.validateIp(this.etCustomIp.getText().toString())) {
            this.urlMia = "http://" + this.etCustomIp.getText().toString() + ":9000";
            this.urlQiniu = "http://cdn-custom.app.example";
            this.setConnectServerUrl(this.urlMia, this.urlQiniu);
        } else if (this.validateUrl("http://" + this.etCustomIp.getText().toString())) {
            this.urlMia = "http://" + this.etCustomIp.getText().toString();
            this.urlQiniu = "http://cdn-custom.app.example";
            this.setConnectServerUrl(this.urlMia, this.urlQiniu);
        } else {
            MiaCommon.showNormalToast(this, "输入的IP||DOMAIN地址无效!");
            return false;
        }
        return true;
    }

    /**
     * Writes the base URLs that later requests use; a malformed URL flushes analytics and ends the
     * whole process instead of continuing with stale addresses.
     */
    private void setConnectServerUrl(String urlMia, String urlQiniu) {
        try {
            MiaApplication.miaHome = new URL(urlMia);
            MiaApplication.qiniuHome = new URL(urlQiniu);
        } catch (MalformedURLException e) {
            Logger.getLogger().e("米啊或七牛 URL 错误：" + urlMia + ", " + urlQiniu);
            MobclickAgent.onKillProcess(this);
            System.exit(0);
        }

    }

}
