package com.lorvolia.matchconnectsdk;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.lorvolia.matchconnectsdk.error.MatchConnectError;
import com.lorvolia.matchconnectsdk.listener.GetAcquaintancesListener;
import com.lorvolia.matchconnectsdk.listener.IsUserAcquaintedWithListener;
import com.lorvolia.matchconnectsdk.listener.MatchConnectEventsListener;
import com.lorvolia.matchconnectsdk.listener.OpenUserProfileListener;
import com.lorvolia.matchconnectsdk.listener.PostAcquaintanceEventListener;
import com.lorvolia.matchconnectsdk.listener.UsersListValidationListener;
import com.lorvolia.matchconnectsdk.model.vo.MatchConnectUser;
import com.lorvolia.matchconnectsdk.model.vo.SdkRequest;
import com.lorvolia.matchconnectsdk.model.vo.SdkRequestFactory;

import java.lang.ref.WeakReference;

/**
 * Class that represents the MatchConnect SDK and its functionality.<br>
 * This class must be instantiated to start using the MatchConnect SDK functionality.
 */
public class MatchConnect {
    private static final String TAG = "MatchConnect";

    /**
     * Held weakly so the SDK instance does not keep a finished Activity alive.
     */
    private final WeakReference<Activity> activity;
    private final String secretKey;
    private String userId;

    private MatchConnectContext matchConnectContext;

    /**
     * Builds a MatchConnect SDK instance. This constructor must be called to use
     * the MatchConnect SDK.
     *
     * @param activity   Activity used by the SDK. It is held through a <b>WeakReference</b>, so it may be
     *                   garbage collected if nothing else references it.
     * @param secretKey  Provided secret key.
     * @param userId     <b>Client's</b> user ID.
     *                   <p><b>Note:</b> You can change the user ID at any time using {@link #setUserId(String)}.</p>
     *
     * @see #isCompatible()
     */
    public MatchConnect(Activity activity, String secretKey, String userId) {
        this.activity = new WeakReference<>(activity);
        this.secretKey = secretKey;
        this.userId = userId;

        // The context is created here, so this call must come before the setters below or they
        // would hit a null matchConnectContext.
        initDependencies();
        matchConnectContext.setActivity(this.activity);
        matchConnectContext.setSecretKey(this.secretKey);
        matchConnectContext.setUserId(this.userId);
    }

    /**
     * Returns true if the MatchConnect SDK is compatible with the Android device where it is running.
     * Otherwise returns false.
     *
     * @return true if the MatchConnect SDK is compatible. False otherwise.
     */
    public static boolean isCompatible() {
        Log.d(TAG, "Is compatible");
        // Devices below Ice Cream Sandwich (API 14) report false; callers should check this before
        // constructing the SDK.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    private void initDependencies() {
        // The caller still holds the Activity during construction, so get() returns whatever was
        // passed in. Later calls to get() may return null once the Activity has been collected.
        matchConnectContext = new MatchConnectContext(this.activity.get());
    }

    /**
     * Updates the MatchConnect user ID.
     *
     * @param userId MatchConnect user ID.
     *
     * @see #setUserNickname(String)
     */
    public void setUserId(String userId) {
        this.userId = userId;
        matchConnectContext.setUserId(userId);
    }

    /**
     * Updates the MatchConnect user nickname.
     *
     * @param nickname MatchConnect user nickname.
     */
    public void setUserNickname(String nickname) {
        matchConnectContext.setUserNickname(nickname);
    }

    /**
     * Sets a MatchConnect user photo URL.
     *
     * @param userPhotoUrl Client's user photo URL.
     */
    public void setUserPhotoUrl(String userPhotoUrl) {
        matchConnectContext.setUserPhotoUrl(userPhotoUrl);
    }

    /**
     * Opens the MatchConnect overlay (dialog) with the <b>PLAY</b> section.
     *
     * @return {@link MatchConnectError} returned by the overlay opening.
     */
    public MatchConnectError openOverlay() {
        Log.d(TAG, "Open overlay");
        // PLAY is the default section when none is given.
        return this.openOverlay(MatchConnectSection.PLAY);
    }

    /**
     * Opens the MatchConnect overlay (dialog) with the specified <b>MatchConnectSection</b>.
     *
     * @param section initial MatchConnect section to open.
     *
     * @return {@link MatchConnectError} returned by the overlay opening.
     */
    public MatchConnectError openOverlay(MatchConnectSection section) {
        Log.d(TAG, "Open overlay with section");
        // The Activity is read at call time, not cached, so it may be null if the Activity has
        // since been collected.
        return matchConnectContext.openOverlay(section, this.activity.get());
    }

    /**
     * Shows the specified user profile.
     *
     * @param user     MatchConnect user.
     * @param listener OpenUserProfileListener.
     */
    public void openUserProfile(MatchConnectUser user, OpenUserProfileListener listener) {
        // Only the ID of the user is forwarded. A null user throws NullPointerException before
        // anything reaches the context.
        this.openUserProfile(user.getId(), listener);
    }

    /**
     * Shows the specified user profile.
     *
     * @param userId   MatchConnect user ID
     * @param listener OpenUserProfileListener.
     */
    public void openUserProfile(String userId, OpenUserProfileListener listener) {
        matchConnectContext.openUserProfile(userId, listener);
    }

    /**
     * Gets the current acquaintance list of the principal user.
     *
     * @param listener Listener to get success/error response.
     */
    public void getAcquaintances(GetAcquaintancesListener listener) {
        // The Activity and credentials are read when the request is built, so each request carries
        // the values current at that moment.
        SdkRequest request = SdkRequestFactory.createGetAcquaintancesRequest(this.activity.get(), this.secretKey, this.userId, listener);
        matchConnectContext.addRequest(request);
    }

    /**
     * Checks whether the principal user is acquainted with the specified user.
     *
     * @param userToCheckId User to check if the principal one is acquainted with.
     * @param listener      Listener to get success/error response.
     */
    public void isUserAcquaintedWith(String userToCheckId, IsUserAcquaintedWithListener listener) {
        // The caller's ID is the current one (constructor or setUserId); userToCheckId is the other
        // party.
        SdkRequest request = SdkRequestFactory.createIsUserAcquaintedWithRequest(this.activity.get(), this.secretKey, this.userId, userToCheckId, listener);
        matchConnectContext.addRequest(request);
    }

    /**
     * Posts an acquaintance event for the specified MatchConnect user ID.
     *
     * @param userId   User that has been acquainted.
     * @param listener Listener to get success/error response.
     */
    public void postAcquaintanceEvent(String userId, PostAcquaintanceEventListener listener) {
        // The parameter userId shadows the field: this.userId is the principal user sending the
        // event, while userId is the user the event is about.
        SdkRequest request = SdkRequestFactory.createPostAcquaintanceEventRequest(this.activity.get(), this.secretKey, this.userId, userId, listener);
        matchConnectContext.addRequest(request);
    }

    /**
     * Registers a MatchConnectEventsListener to get callbacks of any SDK <b>event</b>.
     *
     * @param matchConnectEventsListener Listener to get MatchConnect events info callbacks.
     */
    public void registerMatchConnectEventsListener(MatchConnectEventsListener matchConnectEventsListener) {
        matchConnectContext.registerMatchConnectEventsListener(matchConnectEventsListener);
    }

    /**
     * Registers a UsersListValidationListener to get callbacks for validating a list of users.
     *
     * @param usersListValidationListener Listener to get users list validation callback.
     */
    public void registerUsersListValidationListener(UsersListValidationListener usersListValidationListener) {
        matchConnectContext.registerUsersListValidationListener(usersListValidationListener);
    }

    /**
     * Unregisters the currently observed MatchConnectEventListener and all its callbacks.
     */
    public void unregisterMatchConnectEventsListener() {
        // This takes no argument, so it clears whichever events listener is currently registered.
        matchConnectContext.unregisterMatchConnectEventsListener();
    }

    /**
     * Unregisters the currently observed UsersListValidationListener and all its callbacks.
     */
    public void unregisterUsersListValidationListener() {
        matchConnectContext.unregisterUsersListValidationListener();
    }

    /**
     * Enumeration with all the <b>MatchConnect SDK</b> dialog <b>sections</b>.
     */
    public enum MatchConnectSection {
        PLAY,
        SETTINGS,
        MESSAGES,
        ACQUAINTANCES,
        USER_DETAILS
    }
}
