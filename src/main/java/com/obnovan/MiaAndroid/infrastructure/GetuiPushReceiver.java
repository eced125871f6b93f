/*
 * Turns push broadcasts into system notifications. onReceive reads an int action extra and acts
 * only on action 10001. For that action it takes the byte-array payload, parses it as JSON and
 * asks GetuiPayload for its type. For ORDER_EVENT it maps the same text through Gson and posts a
 * notification that opens LaunchPageActivity. Other actions, other payload types, a missing
 * payload or unparseable JSON end the call with at most a log line.
 */
package com.obnovan.MiaAndroid.infrastructure;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.activities.LaunchPageActivity;
import com.obnovan.MiaAndroid.models.GetuiOrderEventPayload;
import com.obnovan.MiaAndroid.models.GetuiPayload;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息广播接收者。接收外部广播，并根据对应动作进行处理
 */
public class GetuiPushReceiver extends BroadcastReceiver {

    private static final String EXTRA_PAYLOAD = "payload";

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras is not null-checked, so the intent is expected to carry extras.
        Bundle bundle = intent.getExtras();
        int action = bundle.getInt("action");
        switch (action) {

            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray(EXTRA_PAYLOAD);

                if (payload == null) {
                    Logger.getLogger().e("payload 为空");
                    return;
                }
                // Decodes with the platform default charset.
                String data = new String(payload);

                Logger.getLogger().d("Payload:" + data);
        /*
         * 处理透传消息
         */
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                        context);

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.getLogger().e("解析 payload 失败: " + data);
                    return;
                }
                GetuiPayload.GetuiPayloadType type = GetuiPayload.getPayloadType(jsonObject);
                switch (type) {
                    case ORDER_EVENT:
                        GetuiOrderEventPayload event = new Gson().fromJson(data, GetuiOrderEventPayload.class);
                        Intent intentLaunch = new Intent(context, LaunchPageActivity.class);
                        // Request code 0 and no flags: every order notification carries an
                        // equivalent PendingIntent, which only starts the launch screen.
                        PendingIntent pintent = PendingIntent.getActivity(context, 0, intentLaunch, 0);
                        Notification notification = notificationBuilder
                                .setContentTitle(event.title)
                                .setContentText(event.text)
                                .setTicker(event.title)
                                .setWhen(System.currentTimeMillis())
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.mia_logo_notification))
                                .setSmallIcon(R.drawable.mia_logo_sm).setDefaults(
                                        Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setContentIntent(pintent).build();
                        // Assignment replaces the flags field, leaving auto-cancel set so a tap
                        // clears the notification.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        // A random id gives each notification its own slot, so a new push shows
                        // beside earlier ones instead of replacing them; two equal random ids
                        // would still replace.
                        notificationManager.notify(new Random().nextInt(), notification);
                        break;
                    default:
                        Logger.getLogger().w("未处理的 push 消息 payload 类型: " + type);
                        break;
                }
                break;

            default:
                break;
        }
    }

}
