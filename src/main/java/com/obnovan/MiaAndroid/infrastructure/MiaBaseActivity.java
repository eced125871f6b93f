/*
 * Base for app screens, sharing loading dialogs, keyboard handling, logout handling and token
 * refresh. When the app comes back from the background, onResume may send a refresh request
 * through MiaApiHelper; MiaApiService routes the response to refreshTokenHandler, and
 * processUserRefreshTokenResponse then updates or drops MiaApplication.userSession. Logout works
 * through a broadcast: logout clears the session and sends it, and each activity that called
 * registerLogoutBroadcastReceiver finishes when it arrives. Receivers and added service
 * connections are released in onDestroy, and subclasses set handler and inputChecker themselves.
 */
package com.obnovan.MiaAndroid.infrastructure;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.activities.UserLoginActivity;
import com.obnovan.MiaAndroid.models.InputChecker;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.UserResponse;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public abstract class MiaBaseActivity extends FragmentActivity implements MiaCommon.IDialogCallback{
    /**
     * Replaced by each showLoadingDialog call; dismissLoadingDialog closes whichever dialog it
     * holds at that moment.
     */
    protected Dialog loadingDialog;
    protected InputChecker inputChecker;
    protected Handler refreshTokenHandler; //只处理刷新token的消息
    private List<BroadcastReceiver> broadcastReceivers;
    private InputMethodManager inputMethodManager;
    protected Handler handler; //通用消息处理器
    /**
     * Only connections that are actually bound should be added, because onDestroy unbinds every
     * entry.
     */
    private ArrayList<ServiceConnection> serviceConnections = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastReceivers = new ArrayList<BroadcastReceiver>();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        loadingDialog = new Dialog(this, R.style.CustomDialog);
        // Created here, before the first onResume, so a refresh response sent from onResume finds
        // a handler; the no-argument Handler binds to the current thread's looper, which here is
        // the main thread.
        setRefreshTokenHandler();
    }

    private void setRefreshTokenHandler(){
        refreshTokenHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MiaApiRoute.USER_REFRESH_TOKEN.id){
                    processUserRefreshTokenResponse(msg);
                }else{
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
            }
        };
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // isAppActive is false only after onStop found no foreground process. It is set true
        // first, so only the first activity resumed after returning from the background can start
        // a refresh.
        if (!MiaApplication.isAppActive){
            MiaApplication.isAppActive = true;
            // Example: with a session present and the timestamp still zero, any elapsed time
            // beyond MIN_REFRESH_TOKEN_INTERVAL leads to a refresh.
            if (MiaApplication.userSession != null &&
                    System.currentTimeMillis() - MiaApplication.lastUserTokenRefreshTimestamp >
                            Configuration.MIN_REFRESH_TOKEN_INTERVAL){
                //距上次刷新 token 已超过最小间隔，发送刷新 token 请求
                //如果在注册、忘记密码、登录、启动模块，则不进行刷新 token
                if (!getLocalClassName().contains("LaunchPageActivity")
                        && !getLocalClassName().contains("UserLoginActivity")
                        && !getLocalClassName().contains("SplashActivity")
                        && !getLocalClassName().contains("UserForgetPasswordActivity")
                        && !getLocalClassName().contains("UserRegisterActivity")){
                    // The check uses contains on the local class name, so any class whose name
                    // includes one of these strings is skipped as well.
                    sendUserRefreshTokenRequest();
                }
            }
        }
    }

    private void sendUserRefreshTokenRequest(){
        // The request object is empty; the token travels in the userToken header that
        // MiaApiService adds.
        ObnovanRequest obnovanRequest = new ObnovanRequest();
        MiaApiHelper.sendRequest(this, MiaApiRoute.USER_REFRESH_TOKEN, obnovanRequest, Request.Method.POST);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * On COMMON_SUCCESS the session is updated in place. Any other code clears and drops the
     * session and sends the user to the login page.
     */
    private void processUserRefreshTokenResponse(Message message){
        if (message.arg1 ==MiaApiService.NORMAL_RESPONSE){
            // message.obj is the JSONObject from MiaApiService; its string form is parsed again
            // with Gson.
            UserResponse userResponse = new Gson().fromJson(message.obj.toString(), UserResponse.class);
            if (userResponse.status.code == MiaResponseCode.COMMON_SUCCESS.code){
                if (MiaApplication.userSession != null) {MiaApplication.userSession.refresh(userResponse);}
                // Recording the time here starts the minimum interval that onResume checks before
                // the next refresh.
                MiaApplication.lastUserTokenRefreshTimestamp = System.currentTimeMillis();
            }else {
                Logger.getLogger().w(userResponse.status.code + "," + userResponse.status.detail);
                if (MiaApplication.userSession != null) {MiaApplication.userSession.clear();}
                MiaApplication.userSession = null;
                // The current screen is finished after the login page opens, so back does not
                // return to it.
                startActivity(new Intent(this, UserLoginActivity.class));
                finish();
            }

        }else{
            Logger.getLogger().w("未知消息：" + message.toString());
        }
    }

    /**
     * With no inputChecker set, this logs an error and reports every field as valid, so the caller
     * carries on.
     */
    protected boolean allFieldsAreValid(){
        if (inputChecker == null){
            Logger.getLogger().e("没有设置输入检查！");
            return true;
        }

        return inputChecker.allItemsAreValid(getApplicationContext());
    }

    public void addBoundServiceConnection(ServiceConnection serviceConnection){
        serviceConnections.add(serviceConnection);
    }

    /**
     * Builds a fresh AlertDialog on each call and overwrites loadingDialog, so a dialog shown by
     * an earlier call can no longer be reached through dismissLoadingDialog.
     */
    public void showLoadingDialog(){
        View dialogView = LayoutInflater.from(getApplicationContext()).
                inflate(R.layout.layout_loading_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        loadingDialog = builder.create();
        loadingDialog.show();
        // The 600 px width is set after show, when the window exists. The content view is also set
        // after show so it replaces the layout AlertDialog installs when shown, and touching
        // outside does not close the dialog.
        loadingDialog.getWindow().setLayout(600, LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(dialogView);
    }

    public void dismissLoadingDialog(){
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //收起软键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch-down that no child view consumed closes the keyboard.
            hideSoftInput();
        }

        return super.onTouchEvent(event);
    }



    public void hideSoftInput(){
        // Hiding needs the window token of the focused view; without focus there is nothing to
        // hide.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null){
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showSoftInput(View view){
        // The keyboard is shown only when the view takes focus, and the manager is fetched again
        // from the view's own context.
        if (view.requestFocus()){
            inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.
                    INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    /**
     * 用于处理用户被强制注销通知
     */
    public void registerLogoutBroadcastReceiver(){
        // Must be called after onCreate, which creates the list that keeps the receiver for
        // onDestroy to unregister.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.INTENT_KEY_BROADCAST_LOGOUT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getLogger().w("收到用户注销通知");
                finish();
            }
        };
        registerReceiver(receiver, intentFilter);
        broadcastReceivers.add(receiver);
    }

    /**
     * Scans running processes for one named after this package with foreground importance; a null
     * list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        boolean isOnForeground = false;

        // Returns a list of application processes that are running on the device
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return isOnForeground;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isOnForeground = true;
                break;
            }
        }

        return isOnForeground;

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping while no process of the app is in the foreground marks the app inactive, which
        // arms the refresh check in onResume.
        if (!isAppOnForeground()){
            MiaApplication.isAppActive = false;
        }
    }

    @Override
    protected void onDestroy() {
        //注销广播
        for (BroadcastReceiver broadcastReceiver: broadcastReceivers){
            unregisterReceiver(broadcastReceiver);
        }

        for (ServiceConnection serviceConnection: serviceConnections){
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so menu selections never fall through to default handling;
        // only home acts, as a back press.
        return true;
    }

    protected void logout(){
        //清除用户 session
        if (MiaApplication.userSession != null){
            MiaApplication.userSession.clear();
            MiaApplication.userSession = null;
        }

        //发送一个注销广播
        Intent intent = new Intent();
        intent.setAction(Constants.INTENT_KEY_BROADCAST_LOGOUT);
        // Every activity registered with registerLogoutBroadcastReceiver, this one included,
        // finishes when the broadcast arrives.
        sendBroadcast(intent);
    }

    @Override
    public void executePostConfirm(MiaCommon.IDialogCallback.CallBackType callBackType) {
        switch (callBackType){
            case LOGOUT:
                logout();
                startActivity(new Intent(MiaBaseActivity.this, UserLoginActivity.class));
                finish();
                break;
            default:
                Logger.getLogger().w("Unhandled callback type: " + callBackType);
        }
    }
}
