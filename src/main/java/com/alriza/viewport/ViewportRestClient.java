/*
 * Runs each GET on a thread of its own and posts exactly one callback back to the main looper. The
 * body is read from the input stream for statuses below 400 and from the error stream otherwise. A
 * 2xx status goes to onSuccess; anything else goes to onFailure with the status, body and error as
 * far as they were reached.
 */
package com.alriza.viewport;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GETs from the content service off the main thread and answers on the main thread. The service's
 * base URL is the system property "viewport.base_url"; by default it is this machine's content
 * server on port 8089.
 */
public class ViewportRestClient {

    public interface ResponseHandler {
        void onSuccess(String body);

        void onFailure(int status, String body, Throwable error);
    }

    private static String getBaseUrl() {
        return System.getProperty("viewport.base_url", "http://localhost:8089/");
    }

    public static void get(final String relativeUrl, final ResponseHandler handler) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                String body = null;
                Throwable error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + relativeUrl).openConnection();
                    status = connection.getResponseCode();
                    // getErrorStream may give null when the server sent no body; the next line
                    // turns that into "" rather than failing.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : new String(Utils.readAll(in), StandardCharsets.UTF_8);
                    connection.disconnect();
                } catch (IOException e) {
                    error = e;
                }
                final int finalStatus = status;
                final String finalBody = body;
                final Throwable finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the IOException comes before getResponseCode, status stays 0 and body
                        // null, so this lands in onFailure with only the error set.
                        if (finalStatus >= 200 && finalStatus < 300) {
                            handler.onSuccess(finalBody);
                        } else {
                            handler.onFailure(finalStatus, finalBody, finalError);
                        }
                    }
                });
            }
        }).start();
    }
}
