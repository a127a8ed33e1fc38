package com.lorvolia.matchconnectsdk.model.vo;

/**
 * A user of MatchConnect, as the integrator sees it.
 */
public interface MatchConnectUser {
    /** @return the MatchConnect user ID (digits). */
    String getId();
}
