/*
 * Sends one API request by binding MiaApiService for it. Each call creates a fresh connection,
 * binds with auto-create and hands the request to the service once the binder arrives, so
 * sendRequest returns before the request goes out. The connection is registered with the calling
 * activity so it can be unbound later.
 */
package com.obnovan.MiaAndroid.infrastructure;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.volley.Request;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;

public class MiaApiHelper {
    /**
     * Binds MiaApiService and sends the request once connected. Request.Method.GET logs
     * request.toString(), and any other value logs its JSON form.
     */
    public static void sendRequest(final MiaBaseActivity context, final MiaApiRoute apiRoute,
                                   final ObnovanRequest request, final int requestMethod) {
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.getLogger().d("Request " + apiRoute.route + " with parameter "
                        + (requestMethod == Request.Method.GET
                        ? request.toString() : request.toJsonObject()));

                // The cast expects the binder returned by MiaApiService itself, which works only
                // when the service runs in the same process.
                MiaApiService miaApiService = ((MiaApiService.ObnovanApiServiceBinder) service).getService();
                miaApiService.sendRequest(context, apiRoute, request, requestMethod);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.getLogger().d("Request " + apiRoute.route + " with parameter "
                        + (requestMethod == Request.Method.GET
                        ? request.toString() : request.toJsonObject()));
            }
        };
        Intent intent = new Intent(context, MiaApiService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Registration follows bindService, so the activity can unbind this connection when it is
        // destroyed.
        context.addBoundServiceConnection(serviceConnection);
    }
}
