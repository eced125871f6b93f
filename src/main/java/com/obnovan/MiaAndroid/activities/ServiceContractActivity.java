/*
 * Shows the current service contract page from miaHome in a WebView with JavaScript enabled. Link
 * taps are intercepted: URLs ending in ".pdf" go to an external ACTION_VIEW handler, and every
 * other URL is loaded in the same WebView.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;

public class ServiceContractActivity extends MiaBaseActivity {

    private WebView wvServiceContract;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_service_contract);

        wvServiceContract = (WebView) findViewById(R.id.wv_service_contract);
        wvServiceContract.loadUrl(MiaApplication.miaHome.toString() + "/webapp/contract/service-contract/current");
        wvServiceContract.getSettings().setJavaScriptEnabled(true);

        wvServiceContract.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.getLogger().d("Loading URL " + url);
                // PDFs are handed to an external viewer; everything else stays in the WebView
                if (url.endsWith(".pdf")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    view.loadUrl(url);
                }
                // Returning true tells the WebView the URL was handled here, so it does not also
                // load it itself; the else branch loads it explicitly instead.
                return true;
            }
        });
    }
}
