/*
 * Supplies what a MatchConnectView needs to load a section page: its URL, optionally for one user
 * by numeric id, the request headers, and the object and name exposed to page scripts.
 */
package com.lorvolia.matchconnectsdk.view;

import com.lorvolia.matchconnectsdk.MatchConnect.MatchConnectSection;

import java.util.Map;

/**
 * Gives {@link MatchConnectView} its page addresses, headers and JavaScript interface.
 */
public interface MatchConnectWebViewDataSource {
    String getSectionUrl(MatchConnectSection section);

    String getSectionUrl(MatchConnectSection section, long matchConnectUserId);

    /** @return the object whose JavaScript interface methods the page calls */
    Object getWebAppInterface();

    /** @return the name the page reaches the interface under */
    String getWebAppInterfaceName();

    Map<String, String> getHeaders();
}
