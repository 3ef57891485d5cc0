/*
 * Singleton per application context that runs GET requests on one background thread and delivers
 * each result through HttpModuleListener on the main thread; for an authorized request, a 401 goes
 * to onAuthorizationFailed instead.
 */
package com.fenbevio.iskilibrary.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.AccountSignIn;

/**
 * Runs GET requests in the background and answers on the main thread.
 */
public class HttpModule {
    private static HttpModule instance;
    private final Context context;
    /**
     * One worker thread, so requests run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private HttpModule(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HttpModule getInstance(Context context) {
        // A different application context replaces the instance, and with it the executor and
        // handler.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new HttpModule(context);
        }
        return instance;
    }

    /**
     * An authorized request carries the signed-in account's token; a 401 answer then ends in
     * onAuthorizationFailed.
     */
    public void performHttpGet(String url, HttpModuleListener listener, boolean authorized) {
        executor.execute(() -> {
            String body = null;
            int status;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10 * 1000);
                if (authorized) {
                    connection.setRequestProperty("Authorization", "Bearer " + AccountSignIn.getToken(context));
                }
                // Opens the connection and sends the request; a failure here throws IOException
                // and leads to status -1.
                status = connection.getResponseCode();
                // Only a 200 body is read; any other status leaves the body null.
                if (status == HttpURLConnection.HTTP_OK) {
                    try (InputStream inputStream = connection.getInputStream()) {
                        body = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            catch (IOException e) {
                status = -1;
            }
            // Final copies, because the lambda posted to the handler can only capture effectively
            // final locals.
            final String response = body;
            final int code = status;
            handler.post(() -> {
                if (authorized && code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    listener.onAuthorizationFailed();
                }
                else {
                    // success is true only when a 200 body was read; message is the status as
                    // text, e.g. "404", or "-1" after an IOException.
                    listener.onHttpResponse(response, response != null, String.valueOf(code));
                }
            });
        });
    }
}
