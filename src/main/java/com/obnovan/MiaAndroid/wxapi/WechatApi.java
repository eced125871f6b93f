/*
 * Builds a WeChat web-page share for a loan request, or for the app itself when given null, and
 * sends it through the WeChat open SDK. shareWebpage checks that WeChat is installed and registers
 * the app id. It then fills the title, description and link from the three public getters and
 * attaches a thumbnail from getThumbData. The getters only build strings, which lets WeiboApi
 * reuse the same text.
 */
package com.obnovan.MiaAndroid.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.utilities.BitmapUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares a loan request, or the app itself, to WeChat as a web page. The text and link are also
 * used by WeiboApi.
 */
public class WechatApi {
    /**
     * Edge in pixels of the square thumbnail; it is also the minimum size passed to the sampled
     * decode.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * loanRequest null shares the app's home page; toMoments chooses moments over a friend.
     */
    public static void shareWebpage(Activity activity, LoanRequest loanRequest, boolean toMoments) {
        // The true argument asks the SDK to check the app signature.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, Constants.WECHAT_APP_ID, true);
        if (!api.isWXAppInstalled()) {
            MiaCommon.showNormalToast(activity, "您还没有安装微信，请先安装微信");
            return;
        }
        // The app id is registered before sendReq, in the same call.
        api.registerApp(Constants.WECHAT_APP_ID);

        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(getShareUrl(loanRequest)));
        message.title = getShareTitle(loanRequest);
        message.description = getShareDescription(loanRequest);
        message.thumbData = getThumbData(activity, loanRequest);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time suffix gives each request its own transaction string.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // WXSceneTimeline posts to moments, and WXSceneSession opens a chat to pick a friend.
        req.scene = toMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /** The loan's page, or the app's home page when loanRequest is null. */
    public static String getShareUrl(LoanRequest loanRequest) {
        if (loanRequest == null) {
            return MiaApplication.miaHome.toString();
        }
        // Example: loan id 42 gives miaHome followed by "/o/42".
        return MiaApplication.miaHome.toString() + "/o/" + loanRequest.id;
    }

    public static String getShareTitle(LoanRequest loanRequest) {
        if (loanRequest == null) {
            return "推荐你使用米啊";
        }
        return "我发起了一笔借款，借款金额" + loanRequest.requestAmount + "元，过来看看吧！";
    }

    public static String getShareDescription(LoanRequest loanRequest) {
        // A real loan with no wordsForFriends also gets the generic app text.
        if (loanRequest == null || loanRequest.wordsForFriends == null) {
            return "米啊，朋友之间借钱、出借，简单放心。";
        }
        return loanRequest.wordsForFriends;
    }

    /**
     * The loan's first photo, else the app icon, as JPEG bytes within
     * Configuration.MAX_WECHAT_SHARE_PHOTO_SIZE.
     */
    private static byte[] getThumbData(Activity activity, LoanRequest loanRequest) {
        Bitmap bitmap = null;
        if (loanRequest != null && loanRequest.localDefaultPhotoPath != null) {
            // Decodes at a reduced sample size that still keeps both sides at least 150 px; a
            // failed decode returns null and falls through to the icon.
            bitmap = BitmapUtils.decodeSampledBitmapFromFilePath(loanRequest.localDefaultPhotoPath, THUMB_SIZE, THUMB_SIZE);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mia_logo_sm);
        }
        // Scales to exactly 150 x 150, so a photo that isn't square is stretched.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);

        // Lower the quality step by step until the bytes fit.
        byte[] data;
        // Tries qualities 90, 80 and down to 10, and stops at the first result that fits. If even
        // quality 10 is too large, quality becomes 0, the loop ends, and those bytes are returned
        // anyway.
        int quality = 90;
        do {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            data = baos.toByteArray();
            quality -= 10;
        } while (data.length > Configuration.MAX_WECHAT_SHARE_PHOTO_SIZE && quality > 0);
        Logger.getLogger().d("微信分享缩略图大小：" + data.length);
        return data;
    }
}
