/*
 * Success carries no value because the response body of the post is ignored.
 */
package com.lorvolia.matchconnectsdk.listener;

import com.lorvolia.matchconnectsdk.error.MatchConnectError;

/**
 * Answers {@link com.lorvolia.matchconnectsdk.MatchConnect#postAcquaintanceEvent}, on the UI thread.
 */
public interface PostAcquaintanceEventListener {
    void onSuccess();

    void onError(MatchConnectError error);
}
