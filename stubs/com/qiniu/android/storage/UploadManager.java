// Stand-in for the Qiniu upload SDK (its real SDK dials its maker's fixed public IP addresses,
// which can't be used here).
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads bytes to the stand-in upload server: POST <base>/upload?key=..&token=.., where <base> is
 * the system property qiniu.upload.url (default http://127.0.0.1:9000). The server answers 200
 * {"key", "hash"} or an error with {"error"}.
 */
public class UploadManager {
    private static final String DEFAULT_UPLOAD_URL = "http://127.0.0.1:9000";

    public UploadManager(Recorder recorder) {
    }

    /**
     * Starts the upload on a background thread and returns at once. The handlers are called on
     * the main thread: progress 1.0 on success, then complete.
     */
    public void put(final byte[] data, final String key, final String token,
                    final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                if (options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
                    info = new ResponseInfo(-2, "cancelled");
                } else {
                    try {
                        String base = System.getProperty("qiniu.upload.url", DEFAULT_UPLOAD_URL);
                        // URLEncoder.encode throws on a null key, so such an upload ends with
                        // status -1; the Qiniu SDK accepts a null key and lets the server name the
                        // file by its hash.
                        URL url = new URL(base + "/upload?key=" + URLEncoder.encode(key, "UTF-8")
                                + "&token=" + URLEncoder.encode(token, "UTF-8"));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", options != null && options.mimeType != null
                                ? options.mimeType : "application/octet-stream");
                        OutputStream out = connection.getOutputStream();
                        out.write(data);
                        out.close();

                        int code = connection.getResponseCode();
                        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                        String body = in == null ? "" : readAll(in);
                        connection.disconnect();
                        response = body.isEmpty() ? null : new JSONObject(body);
                        String error = code == 200 ? null
                                : (response != null ? response.optString("error", "HTTP " + code) : "HTTP " + code);
                        info = new ResponseInfo(code, error);
                    } catch (Exception e) {
                        info = new ResponseInfo(-1, e.toString());
                    }
                }

                final ResponseInfo finalInfo = info;
                final JSONObject finalResponse = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalInfo.isOK() && options != null && options.progressHandler != null) {
                            options.progressHandler.progress(key, 1.0);
                        }
                        completionHandler.complete(key, finalInfo, finalResponse);
                    }
                });
            }
        }).start();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
