/*
 * Callback for the acquaintances request. SdkRequest calls exactly one of these methods per run,
 * on the Activity's UI thread.
 */
package com.lorvolia.matchconnectsdk.listener;

import com.lorvolia.matchconnectsdk.error.MatchConnectError;
import com.lorvolia.matchconnectsdk.model.vo.User;

import java.util.List;

/**
 * Answers {@link com.lorvolia.matchconnectsdk.MatchConnect#getAcquaintances}, on the UI thread.
 */
public interface GetAcquaintancesListener {
    void onSuccess(List<User> acquaintances);

    void onError(MatchConnectError error);
}
