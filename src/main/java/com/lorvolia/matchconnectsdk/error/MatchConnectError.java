/*
 * A checked exception that carries a message and the underlying cause, which may be null.
 */
package com.lorvolia.matchconnectsdk.error;

/**
 * Error handed to the integrator when an SDK call fails.
 */
public class MatchConnectError extends Exception {

    public MatchConnectError(String message, Throwable cause) {
        super(message, cause);
    }
}
