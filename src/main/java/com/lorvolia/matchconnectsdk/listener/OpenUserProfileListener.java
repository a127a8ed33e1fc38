/*
 * MatchConnectContext calls exactly one of these methods, synchronously, before openUserProfile
 * returns.
 */
package com.lorvolia.matchconnectsdk.listener;

import com.lorvolia.matchconnectsdk.error.MatchConnectError;

/**
 * Tells whether {@link com.lorvolia.matchconnectsdk.MatchConnect#openUserProfile} could show the profile.
 */
public interface OpenUserProfileListener {
    void onSuccess();

    void onError(MatchConnectError error);
}
