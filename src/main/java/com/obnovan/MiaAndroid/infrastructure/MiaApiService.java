/*
 * Sends JSON requests to the backend through a Volley queue and turns each answer into a Message
 * for the calling MiaBaseActivity. sendRequest builds the URL from MiaApplication.miaHome plus the
 * route, chooses a query string or a JSON body by method, and adds a userToken header while a
 * session exists. Successful responses for the token-refresh route go to the activity's
 * refreshTokenHandler; all others first pass a session-expiry check and then go to its handler.
 * Failures close the loading dialog and show a message chosen by getNetworkErrorMessage. Clients
 * reach the instance by binding and calling getService on the returned binder, and onCreate must
 * have run before sendRequest.
 */
package com.obnovan.MiaAndroid.infrastructure;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.MiaBaseResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MiaApiService extends Service {
    /**
     * Initial per-attempt timeout in milliseconds, handed to the retry policy.
     */
    private static final int SOCKET_TIMEOUT_MS = 30000;
    private RequestQueue requestQueue;
    private ObnovanApiServiceBinder obnovanApiServiceBinder;
    private DefaultRetryPolicy defaultRetryPolicy;
    /**
     * Stored in Message.arg1 so receivers can tell a message carrying a server response from other
     * messages; processUserRefreshTokenResponse acts only on this value.
     */
    public static final int NORMAL_RESPONSE = 9527;


    @Override
    public void onCreate() {
        super.onCreate();
        requestQueue = Volley.newRequestQueue(this);

        obnovanApiServiceBinder = new ObnovanApiServiceBinder();

        // One policy object is set on every request: 30 s timeout, one retry and multiplier 1.0,
        // so Volley adds 30000 × 1.0 to the timeout and the retry waits up to 60 s.
        defaultRetryPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, 1, 1.0F);
    }

    /**
     * Queues one request and returns at once; the result arrives later on the listeners, which
     * reach back into context for its handlers and dialogs, so context must stay usable until
     * then.
     */
    public void sendRequest(final MiaBaseActivity context, final MiaApiRoute apiRoute, final ObnovanRequest request,
                            final int requestMethod){
        String url = MiaApplication.miaHome.toString() + apiRoute.route;
        JSONObject params = null;
        // GET puts the request's toString form into the query string and sends no body; POST sends
        // its JSON object as the body.
        if (requestMethod == Request.Method.GET){
            url = url + "?" + request.toString();
        }else if (requestMethod == Request.Method.POST){
            params = request.toJsonObject();
        }else{
            // Any other method fails here, before anything is queued.
            throw new RuntimeException("Unimplemented request method type: Request.Method="
                    + requestMethod);
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                Logger.getLogger().d("Request " + apiRoute.route + "/" + request.toString()
                        + " get a response: " + jsonObject.toString());
                // The refresh-token route skips the session-expiry check and goes to
                // refreshTokenHandler, so processUserRefreshTokenResponse judges a rejected
                // refresh instead of the logout dialog.
                if (apiRoute == MiaApiRoute.USER_REFRESH_TOKEN){
                    if (context.refreshTokenHandler == null){
                        Logger.getLogger().e(context.getLocalClassName() + " 没有 refreshTokenHandler");
                        return;
                    }

                    Logger.getLogger().d("Send refresh token response message to "
                            + context.getLocalClassName());
                    Message message = new Message();
                    message.arg1 = NORMAL_RESPONSE;
                    message.what = apiRoute.id;
                    message.obj = jsonObject;
                    context.refreshTokenHandler.sendMessage(message);
                    return;
                }

                // For every other route, an unauthorized status ends here, with the logout alert
                // already shown.
                if (userSessionExpired(jsonObject, context)){
                    //用户被强制登出了，不会再有handler处理消息
                    return;
                }


                // With no handler set, the response is logged and dropped.
                if (context.handler == null){
                    Logger.getLogger().w(context.getLocalClassName() + " 没有设置消息处理器 handler");
                    return;
                }

                Logger.getLogger().d("Send response message to " + context.getLocalClassName());
                // what carries the route id so one handler can tell responses to different routes
                // apart; obj holds the raw JSONObject.
                Message message = new Message();
                message.arg1 = NORMAL_RESPONSE;
                message.what = apiRoute.id;
                message.obj = jsonObject;
                context.handler.sendMessage(message);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.getLogger().d("Request " + apiRoute.route
                        + " with parameter "
                        + (requestMethod == Request.Method.GET ? request.toString() : request.toJsonObject())
                        + " get an error: " + error.toString());
                // Errors never reach the activity's handlers; the loading dialog is closed and the
                // user sees an alert instead.
                context.dismissLoadingDialog();
                String errorMessage = getNetworkErrorMessage(error);
                MiaCommon.showAlertDialog(errorMessage, context);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestMethod, url, params, listener, errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (MiaApplication.userSession != null){
                    headers.put("userToken", MiaApplication.userSession.userToken);
                }
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(defaultRetryPolicy);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns true only when status.code maps to SECURE_API_UNAUTHORIZED_USER; it then closes the
     * loading dialog and shows an alert whose confirm button calls context.executePostConfirm with
     * LOGOUT. A body without status, code or detail is logged and counts as not expired, and
     * because detail is read before the comparison, a missing detail gives false even for an
     * unauthorized code.
     */
    private boolean userSessionExpired(JSONObject jsonObject, MiaBaseActivity context){
        try {
            int code =  jsonObject.getJSONObject("status").getInt("code");
            String detail = jsonObject.getJSONObject("status").getString("detail");
            if (MiaResponseCode.fromInt(code) == MiaResponseCode.SECURE_API_UNAUTHORIZED_USER){
                context.dismissLoadingDialog();
                MiaCommon.showAlertDialog(detail, context, context, MiaCommon.IDialogCallback.CallBackType.LOGOUT);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.getLogger().e("无法获取 response.status.code: " + jsonObject.toString());
        }
        return false;
    }

    /**
     * Timeouts and lost connections get fixed texts. Every other error type is expected to carry a
     * body shaped like MiaBaseResponse, decoded as UTF-8, and its status.detail becomes the
     * message.
     */
    public String getNetworkErrorMessage(VolleyError error){
        String errorMessage;
        try{
            if (error instanceof TimeoutError){
                errorMessage = "连接超时，请检查网络或稍后再试";
            }else if (error instanceof NoConnectionError){
                errorMessage = "网络连接错误，请检查网络设置";
            }else if (error instanceof ServerError){
                MiaBaseResponse baseResponse = new Gson().fromJson(new String(error.networkResponse.data,
                        "utf-8"), MiaBaseResponse.class);
                errorMessage = baseResponse.status.detail;
                Logger.getLogger().e("ServerError: " + errorMessage);
            }else{
                MiaBaseResponse baseResponse = new Gson().fromJson(new String(error.networkResponse.data,
                        "utf-8"), MiaBaseResponse.class);
                errorMessage = baseResponse.status.detail;
                Logger.getLogger().e("Error: " + errorMessage);
            }
        }catch(Throwable throwable){
            throwable.printStackTrace();
            errorMessage = "系统错误，请稍后再试";
        }

        return errorMessage;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return obnovanApiServiceBinder;
    }


    /**
     * getService is package-private, so only classes in this package can get the service instance
     * from the binder.
     */
    public class ObnovanApiServiceBinder extends Binder{
        MiaApiService getService(){
            return MiaApiService.this;
        }
    }
}
