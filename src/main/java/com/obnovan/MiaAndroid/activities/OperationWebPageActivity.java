/*
 * Shows the web page of an OperationActivity passed in the Intent, using an embedded WebView
 * titled from that object. Views are set up and the page loaded only when the extra is present and
 * its actionUrl is non-empty. Otherwise the problem is logged and the layout stays blank.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.models.response.OperationActivity;

public class OperationWebPageActivity extends MiaBaseActivity {
    private OperationActivity operationActivity;
    private WebView wvOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_operation_webpage);
        if (getIntents()) {
            initViews();
            loadWebView();
        }
    }

    /** 根据Intent中的数据进行初始化，如果初始化失败，返回false，如果成功，返回true */
    private boolean getIntents() {
        // The extra must be a Serializable OperationActivity; a missing extra gives null and is
        // handled by the check below.
        operationActivity = (OperationActivity) getIntent().getSerializableExtra(
                Constants.INTENT_KEY_OPERATION_ACTIVITY);
        // A null or empty actionUrl stops setup, so loadWebView never gets an unusable URL.
        if (operationActivity == null || operationActivity.actionUrl == null || operationActivity.actionUrl.isEmpty()) {
            Logger.getLogger().e("operationActivity=null or actionUrl=null");
            return false;
        }
        return true;
    }

    private void initViews() {
        wvOperation = (WebView) findViewById(R.id.wv_operation);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The title is set only when an action bar is present.
            setTitle(operationActivity.title);
        }
    }

    private void loadWebView() {
        wvOperation.loadUrl(operationActivity.actionUrl);

        // 如果不设置WebViewClient，则请求将会在默认的浏览器（android自带浏览器或其他已安装浏览器）中打开
        wvOperation.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link clicked on the page in this same view.
                view.loadUrl(url);
                return true;// 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
            }
        });
    }
}
