/*
 * Shows the settings screen, with rows that open password change and bank cards, a share dialog, a
 * rate entry, and a logout button. Logout shows a loading dialog and posts USER_LOGOUT with the
 * session's mobile number. The response arrives as a Message on the inherited handler, whose what
 * matches the route id. That response dismisses the dialog, clears the session through the base
 * class's logout(), and opens the login screen while finishing this one. The share dialog offers
 * WeChat friend and moment, SMS via contact selection, Weibo, and copying the home link.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.weiboapi.WeiboApi;
import com.obnovan.MiaAndroid.wxapi.WechatApi;
import com.umeng.analytics.MobclickAgent;

public class SettingsActivity extends MiaBaseActivity implements View.OnClickListener {

    TextView tvSecuritySetting;
    TextView tvMyBankCards;
    TextView tvRecommendApp;
    TextView tvRateUs;
    Button btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings);

        initViews();
        setMessageHandler();
        setOnClickListener();
    }

    private void initViews() {
        tvSecuritySetting = (TextView) findViewById(R.id.tv_security_setting);
        tvMyBankCards = (TextView) findViewById(R.id.tv_my_bank_cards);
        tvRecommendApp = (TextView) findViewById(R.id.tv_recommend_app);
        tvRateUs = (TextView) findViewById(R.id.tv_rate_us);
        btnLogout = (Button) findViewById(R.id.btn_logout);
    }

    public void setMessageHandler() {
        // Assigns the handler field inherited from MiaBaseActivity; it must be set in onCreate,
        // before any request is sent. Any message other than the logout response is logged and
        // shown in an alert.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MiaApiRoute.USER_LOGOUT.id) {
                    dismissLoadingDialog();
                    processUserLogoutResponse(msg);
                }else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                    MiaCommon.showAlertDialog("未知消息" + msg.toString(), SettingsActivity.this);
                }
            }
        };
    }

    private void processUserLogoutResponse(Message msg) {
        // logout() runs before the login screen opens; jumpToUserLogin also finishes this
        // activity, so pressing back does not return to settings.
        logout();
        jumpToUserLogin();
    }

    private void setOnClickListener() {
        tvSecuritySetting.setOnClickListener(this);
        tvMyBankCards.setOnClickListener(this);
        tvRecommendApp.setOnClickListener(this);
        tvRateUs.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_security_setting:
                jumpToChangePassword();
                break;
            case R.id.tv_my_bank_cards:
                jumpToMyBankCards();
                break;
            case R.id.tv_recommend_app:
                showShareDialog();
                break;
            case R.id.tv_rate_us:
                Logger.getLogger().e("Not implemented");
                break;
            case R.id.btn_logout:
                // The loading dialog stays up until the handler receives the USER_LOGOUT response
                // and dismisses it.
                showLoadingDialog();
                sendUserLogoutRequest();
                break;
            default:
                break;
        }
    }

    private void showShareDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_share_loan_popup, null);
        TextView tvShareWechatFriend = (TextView) dialogView.findViewById(R.id.tv_share_wechat_friend);
        TextView tvShareWechatMoment = (TextView) dialogView.findViewById(R.id.tv_share_wechat_moment);
        TextView tvShareSms = (TextView) dialogView.findViewById(R.id.tv_share_sms);
        TextView tvShareWeibo = (TextView) dialogView.findViewById(R.id.tv_share_weibo);
        TextView tvShareLink = (TextView) dialogView.findViewById(R.id.tv_share_link);
        Button btnCompleteSharing = (Button) dialogView.findViewById(R.id.btn_complete_sharing);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is final so the Complete button's listener can dismiss it. The share entries
        // leave it open, so several targets can be used in turn.
        final Dialog dialog = builder.create();
        dialog.show();
        // setContentView is called after show() because AlertDialog installs its own content when
        // first shown, which would replace a view set earlier.
        dialog.setContentView(dialogView);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // dimAmount ranges from 0 to 1; 0.85 darkens the screen behind the dialog heavily.
        params.dimAmount = 0.85f;
        window.setAttributes(params);
        tvShareWechatFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(SettingsActivity.this, UmengEvent.SentSendWechatFriendOnShare);
                // The friend and moment entries call the same shareWebpage, with the last argument
                // false here and true for the moment entry.
                WechatApi.shareWebpage(SettingsActivity.this, null, false);
            }
        });
        tvShareWechatMoment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(SettingsActivity.this, UmengEvent.SentSendWechatMomentOnShare);
                WechatApi.shareWebpage(SettingsActivity.this, null, true);
            }
        });
        tvShareSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(SettingsActivity.this, UmengEvent.SentSendContactFriendOnShare);
                // SMS sharing goes through contact selection rather than sending directly from
                // here.
                startActivity(new Intent(SettingsActivity.this, SelectContactsActivity.class));
            }
        });

        tvShareWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeiboApi.shareWeiboPage(SettingsActivity.this, null);
            }
        });

        tvShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the plain home link, labelled "Request", to the clipboard; a toast then
                // confirms the copy.
                ClipData clipData = ClipData.newPlainText("Request", MiaApplication.miaHome.toString());
                clipboardManager.setPrimaryClip(clipData);
                MiaCommon.showErrorToast(SettingsActivity.this, "链接信息已复制黏贴板");
            }
        });

        btnCompleteSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void jumpToUserLogin() {
        startActivity(new Intent(this, UserLoginActivity.class));
        finish();
    }

    private void jumpToChangePassword() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    private void jumpToMyBankCards() {
        Intent intent = new Intent(this, MyBankCardsActivity.class);
        startActivity(intent);
    }

    private void sendUserLogoutRequest() {
        // Reads mobileNumber from MiaApplication.userSession, so a logged-in session must exist
        // when logout is tapped.
        ObnovanRequest request = new ObnovanRequest().addParameter("mobileNumber", MiaApplication.userSession.mobileNumber);
        MiaApiHelper.sendRequest(this, MiaApiRoute.USER_LOGOUT, request, Request.Method.POST);
    }
}
