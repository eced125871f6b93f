/*
 * Shows a preview page for a loan request in a WebView, then adds the user's chosen photos to that
 * page through JavaScript calls to obnovanOrderPreview.addImage. onCreate reads the request and
 * the photo URI strings from the intent and needs both to go on. Below KitKat each photo is passed
 * to the page as its URI string. On KitKat and later its bytes are read and sent as a base64 data
 * URI. In both cases the width and height are found by decoding only the image bounds.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.utilities.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * <借款预览页。>
 */
public class LoanPreviewActivity extends MiaBaseActivity {

    private WebView wvLoanPreview;

    private LoanRequest loanRequest;
    /**
     * Photo URIs as strings, in the order they were passed. Empty strings are skipped when images
     * are sent.
     */
    private ArrayList<String> selectedPhotoUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loan_preview);

        // If either extra is missing, the WebView is never looked up and no page loads.
        if (!getIntents()) {
            return;
        }

        initViews();
        loadWebPreview();
    }

    /**
     * 获取跳转过来携带的对象。
     *
     * @return: true=成功，false=失败。
     */
    private boolean getIntents() {
        loanRequest = (LoanRequest) getIntent().getSerializableExtra(Constants.INTENT_KEY_LOAN_REQUEST);
        if (loanRequest == null) {
            Logger.getLogger().e("loanRequest = null!");
            return false;
        }

        selectedPhotoUris = getIntent().getStringArrayListExtra(Constants.INTENT_KEY_URI_STRINGS);
        if (selectedPhotoUris == null) {
            Logger.getLogger().e("photoUris = null!");
            return false;
        }

        return true;
    }

    /**
     * 初始化Views。
     */
    private void initViews() {
        wvLoanPreview = (WebView) findViewById(R.id.wv_loan_preview);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * 加载网页预览。
     */
    private void loadWebPreview() {
        // The URL is the application's base address plus /webapp/preview/ and the request id, for
        // example <home>/webapp/preview/42 for id 42.
        wvLoanPreview.loadUrl(MiaApplication.miaHome.toString() + "/webapp/preview/" + loanRequest.id);
        wvLoanPreview.getSettings().setJavaScriptEnabled(true);
        wvLoanPreview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 传递图片至WebView
                if (!selectedPhotoUris.isEmpty()) {
                    for (String uri : selectedPhotoUris) {
                        if (uri.isEmpty()) {
                            continue;
                        }
                        try {
                            // Looks up the MediaStore DATA column. If this throws, the catch below
                            // skips the photo.
                            String path = getRealPathFromURI(LoanPreviewActivity.this, Uri.parse(uri));
                            Logger.getLogger().d("image URI=" + uri + ", path=" + path);
                            // Devices below API 19 take the branch that passes the URI string
                            // itself.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                File file = new File(path);
                                Logger.getLogger().d("Loading image " + Uri.fromFile(file).toString());

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // With inJustDecodeBounds set, decodeFile fills in only outWidth
                                // and outHeight and allocates no pixels. If decoding fails, both
                                // are -1.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(FileUtils.getPath(LoanPreviewActivity.this, Uri.parse(uri)), options);
                                int imageHeight = options.outHeight;
                                int imageWidth = options.outWidth;
                                Logger.getLogger().d("image width=" + imageWidth + ", height=" + imageHeight);

                                // 转义后放入JS字符串字面量
                                String jsUri = uri.replace("\\", "\\\\").replace("'", "\\'");
                                String jsCall = "obnovanOrderPreview.addImage('" + jsUri + "', " + imageWidth + "," + imageHeight + ")";
                                view.loadUrl("javascript:" + jsCall);
                            } else {
                                Logger.getLogger().d("Loading image " + uri);
                                // The whole image is read into memory. NO_WRAP leaves out line
                                // breaks, which could not appear inside the single-quoted
                                // JavaScript string.
                                String encoded = Base64.encodeToString(readStream(getContentResolver().openInputStream(Uri.parse(uri))), Base64.NO_WRAP);
                                String mimeType = FileUtils.getMimeType(LoanPreviewActivity.this, Uri.parse(uri));

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(FileUtils.getPath(LoanPreviewActivity.this, Uri.parse(uri)), options);
                                int imageHeight = options.outHeight;
                                int imageWidth = options.outWidth;
                                Logger.getLogger().d("image width=" + imageWidth + ", height=" + imageHeight);

                                // With a MIME type of image/jpeg this builds
                                // addImage('data:image/jpeg;base64,...', width, height).
                                String jsCall = "obnovanOrderPreview.addImage('data:" + mimeType + ";base64," + encoded + "', " + imageWidth + ", " + imageHeight + ")";
                                view.loadUrl("javascript:" + jsCall);
                            }
                        } catch (Exception e) {
                            // A failing image is skipped; the remaining images are still added.
                            e.printStackTrace();
                        }
                    }
                    // Runs only after a load call has been queued for every photo.
                    super.onPageFinished(view, url);
                } else {
                    Logger.getLogger().e("没有选择照片！");
                }
            }
        });
    }


    /**
     * 从URI得到真实的文件路径。
     * 大致的调用方式是：getRealPathFromURI(getBaseContext(), Uri.parse(uriAsString))。
     *
     * @param context   ：Application Context or Activity Context.
     * @param contentUri：图片或文件的URI。
     * @return: 文件路径。
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        // The cursor is closed in finally, so it is released even when the query or the column
        // lookup throws.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row of the result is read.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 从输入流中将字节数据读取出来。
     *
     * @param inStream：输入流对象。
     * @return: 字节数据数组。
     * @throws Exception
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        // Copies the stream in 1024-byte chunks until read returns -1. It closes the input stream
        // itself, so the caller must not use it again.
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int len;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;
    }
}
