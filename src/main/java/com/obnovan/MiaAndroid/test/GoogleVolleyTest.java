/*
 * The button runs sendRequest. It builds the URL, shows it as progress text, and later replaces
 * that text with the response body or the error when Volley calls back.
 */
package com.obnovan.MiaAndroid.test;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;

/**
 * Developer test: sends a plain Volley GET of the config route and shows the reply or the error.
 */
public class GoogleVolleyTest extends MiaBaseActivity {

    private TextView tvVolleyResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_test_volley);
        tvVolleyResult = (TextView) findViewById(R.id.tv_volley_result);
        ((Button) findViewById(R.id.btn_send_volley_request)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequest();
            }
        });
    }

    private void sendRequest() {
        // Example: the string form of MiaApplication.miaHome, then the config route, then the
        // fixed query "?platform=Android".
        String url = MiaApplication.miaHome + MiaApiRoute.CONFIG_FETCH.route + "?platform=Android";
        tvVolleyResult.setText("正在请求 " + url);
        // Volley delivers both listeners on the main thread, so they can set the TextView
        // directly.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        tvVolleyResult.setText(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        tvVolleyResult.setText("请求失败：" + error.toString());
                    }
                });
        // Volley.newRequestQueue builds and starts a new queue on each tap, and add hands the
        // request to that queue.
        Volley.newRequestQueue(this).add(request);
    }
}
