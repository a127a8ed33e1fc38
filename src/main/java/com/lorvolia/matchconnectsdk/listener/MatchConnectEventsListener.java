package com.lorvolia.matchconnectsdk.listener;

import com.lorvolia.matchconnectsdk.model.vo.User;

/**
 * Receives, on the main thread, the events that the MatchConnect page raises.
 */
public interface MatchConnectEventsListener {
    /** The user chose to play with this user; the overlay has closed. */
    void onStartGame(User user);

    /** The page asks the integrator to show its login page. */
    void onLogin();

    /** The page asks for a photo; the SDK opens the photo chooser itself. */
    void onGetPhoto();
}
