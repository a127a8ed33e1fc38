/*
 * Holds one web API call whose URL is fixed at construction. The executor calls run on a worker
 * thread, which performs the HTTP request and hands the parsed body to the subclass's parse. run
 * then posts exactly one of onSuccess or onError to the Activity's UI thread. Subclasses supply
 * only parsing and delivery.
 */
package com.lorvolia.matchconnectsdk.model.vo;

import android.app.Activity;
import android.net.Uri;

import com.lorvolia.matchconnectsdk.constant.WebViewConstant;
import com.lorvolia.matchconnectsdk.error.MatchConnectError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * A call to the MatchConnect web API. It runs off the main thread and answers on the Activity's UI thread.
 *
 * @param <T> what the call's answer is read into.
 */
public abstract class SdkRequest<T> implements Runnable {

    private final Activity activity;
    private final String method;
    private final String path;
    private final Uri.Builder url;

    /**
     * Query parameters are added in a fixed order, and any with a null value is skipped. For
     * example, the acquaintances list passes a null otherUserId, so its URL carries only
     * application_id, secret_key and host_user_id.
     */
    SdkRequest(Activity activity, String method, String path, String secretKey, String userId, String otherUserId) {
        this.activity = activity;
        this.method = method;
        this.path = path;
        // The base URL is read here, so a property change after the request is built does not
        // affect it.
        this.url = Uri.parse(WebViewConstant.getBaseUrl() + path).buildUpon();
        String[][] parameters = {{"application_id", activity.getPackageName()}, {"secret_key", secretKey},
                {"host_user_id", userId}, {"user_id", otherUserId}};
        for (String[] parameter : parameters) {
            if (parameter[1] != null) {
                url.appendQueryParameter(parameter[0], parameter[1]);
            }
        }
    }

    /** Reads the API's answer, off the main thread. */
    protected abstract T parse(JSONObject response) throws JSONException;

    protected abstract void onSuccess(T result);

    protected abstract void onError(MatchConnectError error);

    @Override
    public void run() {
        T result = null;
        MatchConnectError error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(method);
            int code = connection.getResponseCode();
            // Any non-2xx status fails. For example, 404 / 100 gives 4, which throws "HTTP 404"
            // and ends in onError.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                // The "\\A" delimiter makes the whole stream one token. An empty body throws
                // NoSuchElementException, which is caught below.
                result = parse(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException | NoSuchElementException e) {
            error = new MatchConnectError("MatchConnect API call " + method + " " + path + " failed", e);
        }
        // Final copies are needed because the anonymous Runnable may only capture effectively
        // final locals.
        final T answer = result;
        final MatchConnectError failure = error;
        // Listener callbacks therefore always run on the UI thread, whatever thread run was called
        // on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    onSuccess(answer);
                } else {
                    onError(failure);
                }
            }
        });
    }
}
