/*
 * Keeps the integrating app's user data, tokens and listeners, and trades local broadcasts with
 * the overlay Activity. The constructor registers one receiver for seven prefixed actions.
 * onActivityBroadcast strips the prefix from each action and then does one of three things: it
 * stores a token and rebroadcasts the data, answers a user-validation request, or forwards a page
 * event to the events listener. Every user-data setter and token update goes through
 * notifyActivityDataDidChange, which snapshots the fields with activityData(). startOverlay puts
 * the same snapshot into the launching Intent, so a newly opened overlay starts from the current
 * values. Web API requests run one at a time on a single-thread executor.
 */
package com.lorvolia.matchconnectsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvolia.matchconnectsdk.MatchConnect.MatchConnectSection;
import com.lorvolia.matchconnectsdk.activity.MatchConnectActivity;
import com.lorvolia.matchconnectsdk.error.MatchConnectError;
import com.lorvolia.matchconnectsdk.listener.MatchConnectEventsListener;
import com.lorvolia.matchconnectsdk.listener.OpenUserProfileListener;
import com.lorvolia.matchconnectsdk.listener.UsersListValidationListener;
import com.lorvolia.matchconnectsdk.model.vo.MatchConnectActivityData;
import com.lorvolia.matchconnectsdk.model.vo.SdkRequest;
import com.lorvolia.matchconnectsdk.model.vo.User;
import com.lorvolia.matchconnectsdk.util.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the SDK holds: the user's data and tokens, the listeners, and the broadcasts exchanged with
 * MatchConnectActivity.
 */
class MatchConnectContext {

    /**
     * Every action and extra name is built from this prefix. onActivityBroadcast relies on each
     * received action starting with it, because it cuts exactly PREFIX.length() characters off the
     * front.
     */
    private static final String PREFIX = "com.lorvolia.matchconnectsdk.constant.";
    private static final String EXTRA_ACCESS_TOKEN = PREFIX + "EXTRA_ACCESS_TOKEN";

    private final Context applicationContext;
    /**
     * With one worker thread, requests queued through addRequest run strictly one after another,
     * in the order they were submitted.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    /** Never held strongly, so the SDK does not keep a finished Activity alive. */
    private WeakReference<Activity> activity;
    private String secretKey;
    private String userId;
    private String userNickname;
    private String userPhotoUrl;
    private String matchConnectToken;
    private String facebookToken;
    private MatchConnectEventsListener matchConnectEventsListener;
    private UsersListValidationListener usersListValidationListener;

    /**
     * Only the application Context is kept from the Activity, so this object does not hold on to
     * the Activity passed in.
     */
    MatchConnectContext(Activity activity) {
        applicationContext = activity.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        // These are the only actions the receiver sees, which is what lets the final else in
        // onActivityBroadcast stand for ACTION_SDK_GET_PHOTO.
        for (String action : new String[] {"ACTION_UPDATE_MATCH_CONNECT_TOKEN", "ACTION_UPDATE_FACEBOOK_TOKEN",
                "ACTION_SDK_MATCH_CONNECT_TOKEN_DID_CHANGE_EXTERNALLY", "ACTION_SDK_START_GAME", "ACTION_SDK_LOGIN",
                "ACTION_SDK_GET_PHOTO", "ACTION_SDK_VALIDATE_MATCHING_USERS"}) {
            filter.addAction(PREFIX + action);
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is handed on without its prefix: for example, PREFIX +
                // "ACTION_SDK_LOGIN" arrives as "ACTION_SDK_LOGIN". The call runs on the main
                // thread because LocalBroadcastManager posts deliveries to the main looper.
                onActivityBroadcast(intent.getAction().substring(PREFIX.length()), intent);
            }
        }, filter);
    }

    /**
     * The branch order matters. Token updates and validation are handled even when no events
     * listener is registered. The last three actions are dropped while matchConnectEventsListener
     * is null.
     */
    private void onActivityBroadcast(String action, Intent intent) {
        if (action.equals("ACTION_UPDATE_MATCH_CONNECT_TOKEN")) {
            matchConnectToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
            // Passing true makes an open overlay load its page again with the new token.
            notifyActivityDataDidChange(true);
        } else if (action.equals("ACTION_UPDATE_FACEBOOK_TOKEN")) {
            facebookToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
            notifyActivityDataDidChange(true);
        } else if (action.equals("ACTION_SDK_MATCH_CONNECT_TOKEN_DID_CHANGE_EXTERNALLY")) {
            // The page changed the token itself: it needs no reload.
            matchConnectToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
            notifyActivityDataDidChange(false);
        } else if (action.equals("ACTION_SDK_VALIDATE_MATCHING_USERS")) {
            // A reply is always broadcast, even with no validation listener or a null result. For
            // example, a listener returning ["12", "40"] sends those two IDs, while no listener
            // sends [].
            ArrayList<String> excludedIds = new ArrayList<String>();
            if (usersListValidationListener != null) {
                ArrayList<User> users = intent.getParcelableArrayListExtra(PREFIX + "EXTRA_USERS");
                List<String> ids = usersListValidationListener.validateUsers(users);
                if (ids != null) {
                    excludedIds.addAll(ids);
                }
            }
            Intent answer = new Intent(PREFIX + "ACTION_SDK_DID_VALIDATE_MATCHING_USERS");
            answer.putStringArrayListExtra(PREFIX + "EXTRA_USER_IDS", excludedIds);
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(answer);
        } else if (matchConnectEventsListener == null) {
            return;
        } else if (action.equals("ACTION_SDK_START_GAME")) {
            matchConnectEventsListener.onStartGame(intent.getParcelableExtra(PREFIX + "EXTRA_USER"));
        } else if (action.equals("ACTION_SDK_LOGIN")) {
            matchConnectEventsListener.onLogin();
        } else {
            // Only ACTION_SDK_GET_PHOTO reaches this branch, since the filter admits seven actions
            // and the other six are handled above.
            matchConnectEventsListener.onGetPhoto();
        }
    }

    /** Sends the current data to an open MatchConnectActivity, which loads its page again when notifyToken is set. */
    private void notifyActivityDataDidChange(boolean notifyToken) {
        Intent intent = new Intent(PREFIX + "ACTION_SDK_MATCH_CONNECT_ACTIVITY_DATA_DID_CHANGE");
        // The snapshot is taken now, so receivers see the values as they were at this call, even
        // though delivery happens later.
        intent.putExtra(PREFIX + "EXTRA_MATCH_CONNECT_ACTIVITY_DATA", activityData());
        intent.putExtra(PREFIX + "EXTRA_NOTIFY_TOKEN", notifyToken);
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

    private MatchConnectActivityData activityData() {
        // The package name is sent as the app ID.
        return new MatchConnectActivityData(userId, applicationContext.getPackageName(), secretKey,
                matchConnectToken, facebookToken, userPhotoUrl, userNickname);
    }

    /**
     * This is the Activity that openUserProfile uses; openOverlay takes its Activity as an
     * argument instead.
     */
    void setActivity(WeakReference<Activity> activity) {
        this.activity = activity;
    }

    /**
     * Unlike the other setters, this one sends no broadcast. A new key reaches an open overlay
     * only with the next data broadcast or the next launch.
     */
    void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Each user-data setter makes an open overlay load its page again.
     */
    void setUserId(String userId) {
        this.userId = userId;
        notifyActivityDataDidChange(true);
    }

    void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
        notifyActivityDataDidChange(true);
    }

    void setUserPhotoUrl(String userPhotoUrl) {
        this.userPhotoUrl = userPhotoUrl;
        notifyActivityDataDidChange(true);
    }

    /** @return null once the overlay is started, or the error when the Activity is gone. */
    MatchConnectError openOverlay(MatchConnectSection section, Activity activity) {
        // -1 is sent as the user ID when no particular user is shown, because the ID extra is
        // always put.
        return startOverlay(section, -1, activity);
    }

    /**
     * The listener is answered on the calling thread before this method returns. userId must parse
     * as a long: "123" opens user 123, while "abc" gives onError.
     */
    void openUserProfile(String userId, OpenUserProfileListener listener) {
        MatchConnectError error;
        try {
            error = startOverlay(MatchConnectSection.USER_DETAILS, Long.parseLong(userId), activity.get());
        } catch (NumberFormatException e) {
            error = new MatchConnectError("Not a MatchConnect user ID: " + userId, e);
        }
        if (error == null) {
            listener.onSuccess();
        } else {
            listener.onError(error);
        }
    }

    private MatchConnectError startOverlay(MatchConnectSection section, long matchConnectUserId, Activity activity) {
        // This happens when the weak reference has been cleared.
        if (activity == null) {
            return new MatchConnectError("The Activity is gone", null);
        }
        Intent intent = new Intent(activity, MatchConnectActivity.class);
        intent.setAction(MatchConnectActivity.SHOW_WEB_VIEW_ACTION);
        intent.putExtra(MatchConnectActivity.WEB_VIEW_SECTION_EXTRA, section);
        intent.putExtra(MatchConnectActivity.WEB_VIEW_USER_MATCH_CONNECT_ID_EXTRA, matchConnectUserId);
        intent.putExtra(PREFIX + "EXTRA_MATCH_CONNECT_ACTIVITY_DATA", activityData());
        // The overlay receives the data snapshot parcelled in this Intent.
        activity.startActivity(intent);
        return null;
    }

    /** Runs the request off the main thread; it answers its listener on the UI thread. */
    void addRequest(SdkRequest request) {
        requests.execute(request);
    }

    void registerMatchConnectEventsListener(MatchConnectEventsListener listener) {
        // Only one listener is kept, so registering another replaces the first.
        matchConnectEventsListener = listener;
    }

    void unregisterMatchConnectEventsListener() {
        matchConnectEventsListener = null;
    }

    void registerUsersListValidationListener(UsersListValidationListener listener) {
        usersListValidationListener = listener;
    }

    void unregisterUsersListValidationListener() {
        usersListValidationListener = null;
    }
}
