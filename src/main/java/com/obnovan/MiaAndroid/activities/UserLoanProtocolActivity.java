/*
 * Shows the loan contract page for the version passed in the launching Intent, loaded into a
 * WebView from the application's home address. Links ending in ".pdf" are handed to another app
 * through ACTION_VIEW, while every other link loads in the same WebView. If the version extra is
 * missing, an error is logged and only the empty layout is shown.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;

public class UserLoanProtocolActivity extends MiaBaseActivity {

    private String iouVersion;
    private WebView wvLoanProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_user_loan_protocol);
        // Without a version nothing is loaded, since the URL cannot be built.
        if (getIntents()) {
            wvLoanProtocol = (WebView) findViewById(R.id.wv_loan_protocol);
            wvLoanProtocol.loadUrl(MiaApplication.miaHome.toString() + "/webapp/contract/iou/" + iouVersion);
            wvLoanProtocol.getSettings().setJavaScriptEnabled(true);
            wvLoanProtocol.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Logger.getLogger().d("Loading URL " + url);
                    // Both branches return true, so the WebView never handles a navigation on its
                    // own; for example "…/file.pdf" opens externally, while any other URL is
                    // loaded again here.
                    if (url.endsWith(".pdf")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
        }
    }

    private boolean getIntents() {
        boolean success = true;
        // getStringExtra returns null when the launching Intent has no such extra.
        iouVersion = getIntent().getStringExtra(Constants.INTENT_KEY_IOU_CONTRACT_VERSION);
        if (iouVersion == null) {
            Logger.getLogger().e("IOU version = null!");
            success = false;
        }
        return success;
    }

    /**
     * Starts a viewer with an explicit PDF type and shows a toast when no app can handle it; as an
     * inner class it needs an enclosing activity to reach UserLoanProtocolActivity.this.
     */
    public class PDFReader {
        public void read(Activity context, Uri uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MiaCommon.showErrorToast(UserLoanProtocolActivity.this, "请安装 PDF 阅读器");
            }
        }
    }
}
