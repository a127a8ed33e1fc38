/*
 * Callback interface through which the view reports a finished page load.
 */
package com.lorvolia.matchconnectsdk.view;

/**
 * Told by {@link MatchConnectView} of what its page does.
 */
public interface MatchConnectWebViewDelegate {
    void onPageFinished(String url);
}
