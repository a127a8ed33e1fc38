/*
 * Callback for the acquaintance check. On success it receives the response's "acquainted" flag.
 */
package com.lorvolia.matchconnectsdk.listener;

import com.lorvolia.matchconnectsdk.error.MatchConnectError;

/**
 * Answers {@link com.lorvolia.matchconnectsdk.MatchConnect#isUserAcquaintedWith}, on the UI thread.
 */
public interface IsUserAcquaintedWithListener {
    void onSuccess(boolean acquainted);

    void onError(MatchConnectError error);
}
