package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK, an outside service that can't be had here. initialize makes
 * the client id that the app sends to its server; no pushes arrive through it (a run plays the
 * push service by sending the broadcast that GetuiPushReceiver listens for).
 */
public class PushManager {
    private static final PushManager instance = new PushManager();
    private String clientId;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        Log.i("PushManager", "initialized, client id " + clientId);
    }

    public String getClientid(Context context) {
        return clientId;
    }
}
