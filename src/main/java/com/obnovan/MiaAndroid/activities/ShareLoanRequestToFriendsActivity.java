/*
 * Runs the loan request step where the borrower shares the request by WeChat friend, WeChat
 * moment, SMS contacts, Weibo or a copied link, and uploads the chosen photos when sharing is
 * first confirmed. The first share tap shows a confirm dialog. After that, a share tap starts a
 * chain of server calls only while dataUploaded is false, and the Handler dispatches each response
 * by route id: fetch an image token, upload each photo through the Qiniu UploadManager, bind the
 * photo metadata to the order, then send the order. The flags confirmDialogHasShown and
 * dataUploaded are shared by every share listener, the back key and the complete button. A failed
 * photo upload clears dataUploaded again.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.ImageMeta;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.ImageResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.OrderResponse;
import com.obnovan.MiaAndroid.resources.LoanRequestProcessView;
import com.obnovan.MiaAndroid.utilities.BitmapUtils;
import com.obnovan.MiaAndroid.utilities.FileUtils;
import com.obnovan.MiaAndroid.weiboapi.WeiboApi;
import com.obnovan.MiaAndroid.wxapi.WechatApi;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareLoanRequestToFriendsActivity extends MiaBaseActivity implements View.OnClickListener {
    /**
     * Target size passed to the sampled bitmap decoder for each photo before it is compressed to
     * JPEG and uploaded.
     */
    private static final int requiredWidth = 1920;
    private static final int requiredHeight = 3200;
    // UI references
    private LoanRequestProcessView loanRequestProcessView;
    private TextView tvShareWechatFriend;
    private TextView tvShareWechatMoment;
    private TextView tvShareSms;
    private TextView tvShareWeibo;
    private TextView tvShareLink;
    private TextView tvShareLoanToFriendsPreview;
    private Button btnShareLoanToFriendsComplete;

    /**
     * Index into MiaApplication.userSession.loanRequests. loanRequest is that list element itself,
     * so changes made here also change the object in the session.
     */
    private int loanRequestPosition;
    private LoanRequest loanRequest;
    /**
     * Content URI strings of the chosen photos. The first one becomes the local default photo and
     * the first uploaded one becomes the thumbnail.
     */
    private ArrayList<String> selectedPhotoUris = new ArrayList<>();
    /**
     * Set as soon as the confirm dialog opens, whichever button the user then presses. After
     * Cancel, the next share tap shares at once without asking again.
     */
    private boolean confirmDialogHasShown = false;
    /**
     * True once an upload chain has been started. It stops a second token request, blocks the back
     * key and unlocks the complete button. It returns to false when FileRecorder cannot be created
     * or a photo upload fails.
     */
    private boolean dataUploaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_share_loan_request_to_friends);
        // When the extras are invalid, the views stay unbound and no listeners or handler are set,
        // so the screen shows the bare layout.
        if (getIntents()) {
            initView();
            initData();
            setMessageHandler();
            setOnClickListener();
        }
    }

    /**
     * Returns true only when the position indexes an existing session loan request and the photo
     * URI list extra is present. For example, with 3 session requests, position 3 is rejected, and
     * so is the default -1 that marks a missing extra.
     */
    private boolean getIntents() {
        // get intents
        loanRequestPosition = getIntent().getIntExtra(Constants.INTENT_KEY_LOAN_REQUEST_POSITION, -1);
        boolean intentValid = false;
        if (loanRequestPosition != -1 && loanRequestPosition < MiaApplication.userSession.loanRequests.size()) {
            loanRequest = MiaApplication.userSession.loanRequests.get(loanRequestPosition);
            // This replaces the empty list from the field initializer, so selectedPhotoUris is
            // null when the extra is missing. That case makes the method return false.
            selectedPhotoUris = getIntent().getStringArrayListExtra(Constants.INTENT_KEY_URI_STRINGS);
            if (selectedPhotoUris == null) {
                Logger.getLogger().e("photoUris = null!");
            } else {
                intentValid = true;
            }
        } else {
            Logger.getLogger().e("借款请求的位置非法position=" + loanRequestPosition);
        }
        return intentValid;
    }

    public void setMessageHandler() {
        // Created on the UI thread in onCreate, so every API response handled here can touch views
        // and show dialogs directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.what carries the id of the route that produced the response. The three
                // routes arrive in the order token, bind, send, because each handler starts the
                // next request.
                if (msg.what == MiaApiRoute.IMAGE_FETCH_TOKEN.id) {
                    processImageFetchTokenResponse(msg);
                } else if (msg.what == MiaApiRoute.IMAGE_BIND_ORDER.id) {
                    processImageBindOrderResponse(msg);
                } else if (msg.what == MiaApiRoute.ORDER_SEND.id) {
                    processOrderSendResponse(msg);
                } else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                    MiaCommon.showAlertDialog("未知消息" + msg.toString(), ShareLoanRequestToFriendsActivity.this);
                }
            }
        };
    }

    /**
     * On success the token from the response starts the photo upload. A server error only shows
     * its detail, and dataUploaded stays true.
     */
    private void processImageFetchTokenResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            ImageResponse response = new Gson().fromJson(msg.obj.toString(), ImageResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                uploadPhotos(response.token);
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, ShareLoanRequestToFriendsActivity.this);
            }
        } else {
            // unexpected message code
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Stores the request in MiaApplication.loanRequestOnShare before sending the order.
     * sendOrderSendRequest reads the id from that static field, not from loanRequest, so this
     * assignment must come first.
     */
    private void processImageBindOrderResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            ImageResponse response = new Gson().fromJson(msg.obj.toString(), ImageResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                MiaApplication.loanRequestOnShare = loanRequest;
                sendOrderSendRequest();
            } else {
                Logger.getLogger().e(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, ShareLoanRequestToFriendsActivity.this);
            }
        } else {
            // unexpected message code
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Final link in the chain. On success the server's order fields are copied into loanRequest,
     * which is the shared session object.
     */
    private void processOrderSendResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                loanRequest.copyFromOrderResponse(response);
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, ShareLoanRequestToFriendsActivity.this);
            }
        } else {
            // unexpected message code
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void initView() {
        tvShareWechatFriend = (TextView)findViewById(R.id.tv_share_wechat_friend);
        tvShareWechatMoment = (TextView)findViewById(R.id.tv_share_wechat_moment);
        tvShareSms = (TextView)findViewById(R.id.tv_share_sms);
        tvShareWeibo = (TextView)findViewById(R.id.tv_share_weibo);
        tvShareLink = (TextView)findViewById(R.id.tv_share_link);
        tvShareLoanToFriendsPreview = (TextView)findViewById(R.id.tv_share_loan_to_friends_preview);
        btnShareLoanToFriendsComplete = (Button)findViewById(R.id.btn_share_loan_to_friends_complete);
        loanRequestProcessView = (LoanRequestProcessView)findViewById(R.id.lrpv_loan_request_process);
        // Step 2 highlights this screen's position in the loan creation process indicator.
        loanRequestProcessView.setProcessStep(2);
    }

    /**
     * Only the first photo is resolved to a file path here. An empty list or an empty first URI
     * leaves localDefaultPhotoPath unchanged.
     */
    private void initData() {
        // process photo stored first
        if (selectedPhotoUris.size() == 0 || selectedPhotoUris.get(0).isEmpty()) {
            Logger.getLogger().e("没有选择照片");
        } else {
            loanRequest.localDefaultPhotoPath = FileUtils.getPath(this, Uri.parse(selectedPhotoUris.get(0)));
        }
    }

    @Override
    public void onBackPressed() {
        // Once the upload chain has started the user cannot go back to edit the request; the
        // dialog only closes itself.
        if (dataUploaded) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("友情提示")
                    .setMessage("筹款已经分享给朋友，不能再次修改!")
                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * The preview receives the loan request and the same photo URIs, so it can show the photos
     * that have not been uploaded yet.
     */
    private void jumpToLoanPreview() {
        Intent intent = new Intent(this, LoanPreviewActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
        intent.putStringArrayListExtra(Constants.INTENT_KEY_URI_STRINGS, selectedPhotoUris);
        startActivity(intent);
    }

    private void jumpToLoanRequestCreateDone() {
        Intent intent = new Intent(this, CreateLoanRequestDoneActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
        startActivity(intent);
    }

    /**
     * All five share views follow the same pattern. If the confirm dialog has not been shown, they
     * open it; otherwise they start the upload chain once and then share. The preview view and
     * complete button go to onClick below.
     */
    private void setOnClickListener() {
        tvShareWechatFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmDialogHasShown) {
                    // Setting the flag before sending means repeated taps while the token request
                    // is in flight do not send the request again.
                    if (!dataUploaded) {
                        dataUploaded = true;
                        sendImageFetchTokenRequest();
                    }
                    MobclickAgent.onEvent(ShareLoanRequestToFriendsActivity.this,UmengEvent.BorrowWechatFriendOnShare);
                    // The last argument selects the target: false shares to a WeChat friend, true
                    // (on the moment listener) shares to WeChat moments.
                    WechatApi.shareWebpage(ShareLoanRequestToFriendsActivity.this, loanRequest, false);
                } else {
                    showConfirmShareDialog(tvShareWechatFriend);
                }
            }
        });

        tvShareWechatMoment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmDialogHasShown) {
                    if (!dataUploaded) {
                        dataUploaded = true;
                        sendImageFetchTokenRequest();
                    }
                    MobclickAgent.onEvent(ShareLoanRequestToFriendsActivity.this,UmengEvent.BorrowWechatMomentOnShare);
                    WechatApi.shareWebpage(ShareLoanRequestToFriendsActivity.this, loanRequest, true);
                } else {
                    showConfirmShareDialog(tvShareWechatMoment);
                }
            }
        });

        tvShareSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmDialogHasShown) {
                    if (!dataUploaded) {
                        dataUploaded = true;
                        sendImageFetchTokenRequest();
                    }
                    MobclickAgent.onEvent(ShareLoanRequestToFriendsActivity.this,UmengEvent.BorrowContactFriendOnShare);
                    // SMS sharing hands over to the contact picker screen without passing the loan
                    // request in the intent.
                    Intent intent = new Intent(ShareLoanRequestToFriendsActivity.this, SelectContactsActivity.class);
                    startActivity(intent);
                } else {
                    showConfirmShareDialog(tvShareSms);
                }
            }
        });

        tvShareWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmDialogHasShown) {
                    if (!dataUploaded) {
                        dataUploaded = true;
                        sendImageFetchTokenRequest();
                    }
                    MobclickAgent.onEvent(ShareLoanRequestToFriendsActivity.this,UmengEvent.BorrowWeiboOnShare);
                    WeiboApi.shareWeiboPage(ShareLoanRequestToFriendsActivity.this, loanRequest);
                } else {
                    showConfirmShareDialog(tvShareWeibo);
                }
            }
        });

        tvShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmDialogHasShown) {
                    if (!dataUploaded) {
                        dataUploaded = true;
                        sendImageFetchTokenRequest();
                    }
                    // 借款信息复制到粘贴板
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The message holds the amount and a link built from miaHome. For example,
                    // with id 42 the link ends in /o/42?source=copyLink, and the query tags the
                    // source of visits.
                    ClipData clipData = ClipData.newPlainText("Request", "我发起了一笔借款，借款金额" + loanRequest.requestAmount + "元，过来看看吧！"
                            + MiaApplication.miaHome.toString() + "/o/" + loanRequest.id + "?source=copyLink");
                    clipboardManager.setPrimaryClip(clipData);
                    MobclickAgent.onEvent(ShareLoanRequestToFriendsActivity.this,UmengEvent.BorrowCopyLinkOnShare);
                    MiaCommon.showErrorToast(ShareLoanRequestToFriendsActivity.this, "借款信息已复制黏贴板");
                } else {
                    showConfirmShareDialog(tvShareLink);
                }
            }
        });

        // This activity's onClick handles only these two views.
        btnShareLoanToFriendsComplete.setOnClickListener(this);
        tvShareLoanToFriendsPreview.setOnClickListener(this);
    }

    /**
     * The view that was tapped is kept so that confirming can replay its click.
     */
    private void showConfirmShareDialog(final View view) {
        MobclickAgent.onEvent(this,UmengEvent.BorrowAlertPreviewOnShare);
        confirmDialogHasShown = true;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("友情提示")
                .setMessage("分享给好友之后就不能再修改筹款内容了!")
                .setPositiveButton("去分享", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        sendImageFetchTokenRequest();
                        // dataUploaded is set before performClick. When the replayed click runs,
                        // confirmDialogHasShown and dataUploaded are both true, so the listener
                        // skips a second token request and goes straight to sharing.
                        dataUploaded = true;
                        view.performClick();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * Posts only the order id. Its value comes from loanRequestOnShare, which
     * processImageBindOrderResponse sets just before calling this method.
     */
    private void sendOrderSendRequest() {

        ObnovanRequest obnovanRequest = new ObnovanRequest()
                .addParameter("orderId", String.valueOf(MiaApplication.loanRequestOnShare.id));
        MiaApiHelper.sendRequest(ShareLoanRequestToFriendsActivity.this, MiaApiRoute.ORDER_SEND, obnovanRequest, Request.Method.POST);
    }

    /**
     * Sent once all photos have been queued for upload; it does not wait for their completion
     * callbacks. The list may be empty when no photo could be read.
     */
    private void sendImageBindOrderRequest(List<ImageMeta> imageMetaList) {

        ObnovanRequest obnovanRequest = new ObnovanRequest().addParameter("orderId", loanRequest.id)
                .addParameter("imageMetas", imageMetaList);
        MiaApiHelper.sendRequest(ShareLoanRequestToFriendsActivity.this, MiaApiRoute.IMAGE_BIND_ORDER, obnovanRequest, Request.Method.POST);
    }

    /**
     * First request of the chain. It carries no parameters and uses GET.
     */
    private void sendImageFetchTokenRequest() {

        ObnovanRequest obnovanRequest = new ObnovanRequest();
        MiaApiHelper.sendRequest(ShareLoanRequestToFriendsActivity.this, MiaApiRoute.IMAGE_FETCH_TOKEN, obnovanRequest, Request.Method.GET);
    }

    /**
     * Takes the upload token from the server, uploads each non-empty photo URI under its own key,
     * and collects one ImageMeta per photo that was decoded and queued. It then sends those
     * ImageMeta entries in the bind request.
     */
    private void uploadPhotos(String uptoken) {
        MobclickAgent.onEvent(this,UmengEvent.BorrowSaveSendOnBorrowShareToFriends);
        Intent intent = new Intent();
        // The result is set to RESULT_OK as soon as a token arrives, before any photo is read.
        ShareLoanRequestToFriendsActivity.this.setResult(RESULT_OK, intent);
        List<ImageMeta> imagesList = new ArrayList<>();
        // Resumable-upload records are kept in this folder. If FileRecorder cannot be created
        // there, the method returns without uploading and without sending the bind request, and
        // the share counts as not done, so the next share tap tries again.
        String recorderPath = Environment.getExternalStorageDirectory() + "/temp";
        // mkdir creates only the last folder level, and its result is not checked; FileRecorder
        // creation below is what decides whether uploading goes ahead.
        File file = new File(recorderPath);
        if (!file.exists()) {
            file.mkdir();
        }
        FileRecorder fileRecorder;
        try {
            fileRecorder = new FileRecorder(recorderPath);
        } catch (IOException e) {
            Logger.getLogger().e("Cannot create FileRecorder(" + recorderPath + ")");
            e.printStackTrace();
            dataUploaded = false;
            MiaCommon.showAlertDialog("照片上传失败，请重新分享", ShareLoanRequestToFriendsActivity.this);
            return;
        }

        UploadManager uploadManager = new UploadManager(fileRecorder);
        for (String photoUri : selectedPhotoUris) {
            if (!photoUri.isEmpty()) {
                // The key is the user id and the current time in milliseconds, for example
                // 7/1700000000000.jpg. The same key is used in the upload and in the stored file
                // name, so both point at the same object.
                String key = MiaApplication.userSession.userId + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                Bitmap bitmap;
                try {
                    // Decoding goes through a file path resolved from the content URI. Any
                    // exception here, including a failed path lookup, skips this photo with no
                    // ImageMeta.
                    bitmap = BitmapUtils.decodeSampledBitmapFromFilePath(
                            FileUtils.getPath(ShareLoanRequestToFriendsActivity.this, Uri.parse(photoUri)),
                            requiredWidth, requiredHeight);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 60 on the 0 to 100 JPEG scale; the compressed bytes are uploaded
                    // from memory, not from the file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                    byte[] data = baos.toByteArray();
                    // The upload runs asynchronously, and the options turn off the CRC check and
                    // pass an empty progress callback.
                    uploadManager.put(data, key, uptoken, new UpCompletionHandler() {
                        @Override
                        public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                            // A failed upload makes the share count as not done, so the next
                            // share tap uploads the photos again and binds them anew.
                            if (responseInfo.isOK()) {
                                // Each successful photo upload sets the complete button's
                                // background to the blue shape.
                                btnShareLoanToFriendsComplete.setBackgroundResource(R.drawable.shape_round_blue_rectangle);// 按钮背景变亮
                                Logger.getLogger().i("Upload image " + key + " complete");
                            } else {
                                Logger.getLogger().e("Upload image " + key + " failed: " + responseInfo);
                                // Checking the flag first means that when several photos fail,
                                // only the first failure shows the alert.
                                if (dataUploaded) {
                                    dataUploaded = false;
                                    MiaCommon.showAlertDialog("照片上传失败，请重新分享", ShareLoanRequestToFriendsActivity.this);
                                }
                            }
                        }
                    }, new UploadOptions(null, null, false, new UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {
                        }
                    }, null));
                } catch (Exception e) {
                    Logger.getLogger().e("读取照片失败:" + e.toString());
                    e.printStackTrace();
                    // A photo that fails to decode or compress is left out of the bind request,
                    // and the loop goes on with the next URI.
                    continue;
                }

                ImageMeta imageMeta = new ImageMeta();
                // The stored name is the Qiniu host from MiaApplication.qiniuHome joined with the
                // upload key. The size is that of the decoded, sampled bitmap, not of the original
                // file.
                imageMeta.fileName = MiaApplication.qiniuHome + "/" + key;
                imageMeta.height = bitmap.getHeight();
                imageMeta.width = bitmap.getWidth();
                imageMeta.isDefault = false;    // temporary
                imagesList.add(imageMeta);

                Logger.getLogger().i("Uploading image width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
            }
        }

        // The first photo that was queued becomes the default; if the first URI failed to decode,
        // the next good photo takes its place.
        if (imagesList.size() != 0) {
            imagesList.get(0).isDefault = true;    // change the first to thumbnail
        }
        // Called even with an empty list, so the chain still reaches the order send step when no
        // photo was read.
        sendImageBindOrderRequest(imagesList);
    }

    /**
     * Handles only the preview view and the complete button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_share_loan_to_friends_preview:
                MobclickAgent.onEvent(this,UmengEvent.BorrowGetPreviewOnShare);
                jumpToLoanPreview();
                break;
            case R.id.btn_share_loan_to_friends_complete:
                // The complete button moves on only after an upload chain has started. Finishing
                // here removes this screen, so back from the done screen does not return to it.
                if (dataUploaded) {
                    MobclickAgent.onEvent(this,UmengEvent.BorrowNextStepOnShare);
                    jumpToLoanRequestCreateDone();
                    finish();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle("友情提示")
                            .setMessage("您还没有分享给好友!")
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                break;
        }
    }
}
