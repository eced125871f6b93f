package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnovan.MiaAndroid.activities.UserLoginActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;
import stubserver.StubState;

/**
 * Starts the stand-in server on a free port of this machine and lets the app reach it through the
 * login page's custom-server choice, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StubServer server;
    protected StubState state;
    private RequestQueue requestQueue;
    private final AtomicInteger requestsOnTheirWay = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        server.start();
        state = server.getState();
        System.setProperty("qiniu.upload.url", "http://127.0.0.1:" + server.getPort());
        // The phone's HTTP proxy: the photo host of the custom-server choice reaches the stand-in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Field queue = MiaApiService.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        requestQueue = (RequestQueue) queue.get(AppDriver.registerApiService());
        requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                requestsOnTheirWay.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                requestsOnTheirWay.decrementAndGet();
            }
        });
        MiaApplication.userSession = null;
        MiaApplication.isAppActive = true;
    }

    @After
    public void stopServer() {
        // Requests still on their way are cancelled, so no answer or error reaches the next test.
        requestQueue.cancelAll(request -> true);
        server.stop();
    }

    /** Runs the main looper until every request the app has sent is answered and handled. */
    protected void awaitAnswers() {
        AppDriver.waitUntil(() -> requestsOnTheirWay.get() == 0);
    }

    /** Opens the login page and picks the custom server 127.0.0.1:port on its spinner. */
    protected UserLoginActivity openLoginOnStubServer() {
        UserLoginActivity login = AppDriver.open(UserLoginActivity.class);
        ((Spinner) login.findViewById(R.id.spn_select_server)).setSelection(2);
        AppDriver.waitUntil(() -> true);
        ((EditText) login.findViewById(R.id.et_custom_ip)).setText("127.0.0.1:" + server.getPort());
        return login;
    }

    /** Logs in from the login page and returns the screen it opens. */
    protected <T extends Activity> T logIn(String mobile, String password) {
        UserLoginActivity login = openLoginOnStubServer();
        ((EditText) login.findViewById(R.id.cet_login_mobile_number)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppDriver.waitUntil(() -> MiaApplication.userSession != null);
        T next = AppDriver.follow(login);
        assertTrue(next != null);
        return next;
    }

    /** A POST to the stand-in server's API with a token of the user; fails unless the code is 0. */
    protected JsonObject api(StubState.User user, String route, Object... keyValues) {
        try {
            JsonObject body = new JsonObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                Object v = keyValues[i + 1];
                if (v instanceof JsonArray) {
                    body.add((String) keyValues[i], (JsonArray) v);
                } else {
                    body.addProperty((String) keyValues[i], String.valueOf(v));
                }
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                    + "/api/" + route).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("userToken", state.issueToken(user.userId));
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject reply = new JsonParser().parse(new InputStreamReader(c.getInputStream(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(route + ": " + reply, 0, reply.getAsJsonObject("status").get("code").getAsInt());
            return reply;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
