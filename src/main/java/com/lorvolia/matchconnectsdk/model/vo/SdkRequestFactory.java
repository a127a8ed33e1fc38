/*
 * Each factory method binds SdkRequest to an HTTP method, an API path, a response parser and a
 * listener. The listener is reached only through onSuccess and onError, which SdkRequest runs on
 * the Activity's UI thread. The Activity, secret key and user ID are passed to each method rather
 * than stored here.
 */
package com.lorvolia.matchconnectsdk.model.vo;

import android.app.Activity;

import com.lorvolia.matchconnectsdk.error.MatchConnectError;
import com.lorvolia.matchconnectsdk.listener.GetAcquaintancesListener;
import com.lorvolia.matchconnectsdk.listener.IsUserAcquaintedWithListener;
import com.lorvolia.matchconnectsdk.listener.PostAcquaintanceEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the web API requests of {@link com.lorvolia.matchconnectsdk.MatchConnect}.
 */
public class SdkRequestFactory {

    public static SdkRequest<List<User>> createGetAcquaintancesRequest(Activity activity, String secretKey, String userId,
                                                                       final GetAcquaintancesListener listener) {
        // There is no other user, so no user_id parameter is sent. The body must look like
        // {"acquaintances": [{"id": "..."}]}.
        return new SdkRequest<List<User>>(activity, "GET", "/api/acquaintances", secretKey, userId, null) {
            @Override
            protected List<User> parse(JSONObject response) throws JSONException {
                return MatchConnectUserFactory.createMatchConnectUsers(response.getJSONArray("acquaintances"));
            }

            @Override
            protected void onSuccess(List<User> acquaintances) {
                listener.onSuccess(acquaintances);
            }

            @Override
            protected void onError(MatchConnectError error) {
                listener.onError(error);
            }
        };
    }

    public static SdkRequest<Boolean> createIsUserAcquaintedWithRequest(Activity activity, String secretKey, String userId,
                                                                        String userToCheckId, final IsUserAcquaintedWithListener listener) {
        // The checked user is sent as user_id. If "acquainted" is missing or not a boolean, parse
        // throws JSONException and the listener gets onError.
        return new SdkRequest<Boolean>(activity, "GET", "/api/acquaintances/check", secretKey, userId, userToCheckId) {
            @Override
            protected Boolean parse(JSONObject response) throws JSONException {
                return response.getBoolean("acquainted");
            }

            @Override
            protected void onSuccess(Boolean acquainted) {
                listener.onSuccess(acquainted);
            }

            @Override
            protected void onError(MatchConnectError error) {
                listener.onError(error);
            }
        };
    }

    public static SdkRequest<Void> createPostAcquaintanceEventRequest(Activity activity, String secretKey, String userId,
                                                                      String acquaintedUserId, final PostAcquaintanceEventListener listener) {
        // This uses the same path as the list request and differs only by method. All values go in
        // the query string, and no request body is sent.
        return new SdkRequest<Void>(activity, "POST", "/api/acquaintances", secretKey, userId, acquaintedUserId) {
            @Override
            protected Void parse(JSONObject response) {
                // Although the content is ignored, run has already required the body to be a JSON
                // object, so an empty or non-JSON reply still ends in onError.
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                listener.onSuccess();
            }

            @Override
            protected void onError(MatchConnectError error) {
                listener.onError(error);
            }
        };
    }
}
