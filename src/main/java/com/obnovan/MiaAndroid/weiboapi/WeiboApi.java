package com.obnovan.MiaAndroid.weiboapi;

import android.app.Activity;
import android.content.Intent;

import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.wxapi.WechatApi;

/**
 * Shares a loan request, or the app itself, to Weibo. No Weibo SDK is at hand, so the text and
 * link go to the Weibo app through Android's share intent.
 */
public class WeiboApi {
    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    /**
     * loanRequest null shares the app's home page.
     */
    public static void shareWeiboPage(Activity activity, LoanRequest loanRequest) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(WEIBO_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, WechatApi.getShareTitle(loanRequest) + " "
                + WechatApi.getShareDescription(loanRequest) + " " + WechatApi.getShareUrl(loanRequest));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            MiaCommon.showNormalToast(activity, "您还没有安装微博，请先安装微博");
            return;
        }
        activity.startActivity(intent);
    }
}
