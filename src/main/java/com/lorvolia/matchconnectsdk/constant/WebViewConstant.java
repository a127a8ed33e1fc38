/*
 * Builds the site's page URLs from a base address. A system property can replace that base, and it
 * is read again on every call, so a change affects only URLs built after it.
 */
package com.lorvolia.matchconnectsdk.constant;

/**
 * Addresses of the MatchConnect site, for the overlay's pages and the web API.
 */
public class WebViewConstant {

    /** System property that points the SDK at another MatchConnect site, such as a stand-in on this machine. */
    public static final String BASE_URL_PROPERTY = "matchconnect.url";

    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, "https://www.matchconnect.com");
    }

    public static String getNewPageUrl() {
        return getBaseUrl() + "/sdk/new";
    }

    /**
     * For example, user 42 gives the base followed by "/sdk/users/42".
     */
    public static String getUserDetailsPageUrl(long matchConnectUserId) {
        return getBaseUrl() + "/sdk/users/" + matchConnectUserId;
    }
}
