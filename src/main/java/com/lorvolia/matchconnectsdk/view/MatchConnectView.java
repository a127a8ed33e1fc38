/*
 * Shows the page in a WebView with a centred progress bar over it. The data source supplies
 * section URLs, request headers and the JavaScript interface object. setDataSource must come
 * before setSection or didUpdateSdkData, because loadSection dereferences dataSource. The delegate
 * hears when pages finish loading. Calls into the page go through callPage.
 */
package com.lorvolia.matchconnectsdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorvolia.matchconnectsdk.MatchConnect.MatchConnectSection;
import com.lorvolia.matchconnectsdk.model.vo.MatchConnectActivityData;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The overlay's content: the MatchConnect page in a WebView, with a progress bar over it while it loads.
 */
public class MatchConnectView extends RelativeLayout {

    private final WebView webView;
    private final ProgressBar progressBar;
    private MatchConnectWebViewDelegate delegate;
    private MatchConnectWebViewDataSource dataSource;
    private MatchConnectSection section;
    /**
     * This is a boxed Long so that null can mean "the section without a user", which makes
     * loadSection use the one-argument URL.
     */
    private Long matchConnectUserId;

    @SuppressLint("SetJavaScriptEnabled")
    public MatchConnectView(Context context) {
        super(context);
        webView = new WebView(context);
        // The page's script, and its calls into the injected interface, both need JavaScript
        // enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Page completions are ignored while no delegate is set.
                if (delegate != null) {
                    delegate.onPageFinished(url);
                }
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT);
        addView(progressBar, progressParams);
    }

    public void setDelegate(MatchConnectWebViewDelegate delegate) {
        this.delegate = delegate;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void setDataSource(MatchConnectWebViewDataSource dataSource) {
        this.dataSource = dataSource;
        // WebView exposes an added interface to pages loaded afterwards, so this must run before
        // the first load.
        webView.addJavascriptInterface(dataSource.getWebAppInterface(), dataSource.getWebAppInterfaceName());
    }

    public void hideProgressBar(boolean hide) {
        progressBar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void setSection(MatchConnectSection section) {
        this.section = section;
        // The user ID is cleared so that a user from an earlier setSection does not carry into
        // this section's URL.
        this.matchConnectUserId = null;
        loadSection();
    }

    public void setSection(MatchConnectSection section, long matchConnectUserId) {
        this.section = section;
        this.matchConnectUserId = matchConnectUserId;
        loadSection();
    }

    /** Loads the section's page again, with the parameters of the new data. */
    public void didUpdateSdkData(MatchConnectActivityData data) {
        loadSection();
    }

    public void didValidateMatchingUsers(ArrayList<String> usersToExcludeIds) {
        // For example, IDs "12" and "40" run didValidateMatchingUsers(["12","40"]), and an empty
        // list passes [].
        callPage("didValidateMatchingUsers(" + new JSONArray(usersToExcludeIds) + ")");
    }

    /** Tells the page that a photo is ready; the page reads it with requestTakenPhoto(). */
    public void didGetPhoto(String base64Photo) {
        callPage("didGetPhoto()");
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    private void loadSection() {
        String url = matchConnectUserId != null ? dataSource.getSectionUrl(section, matchConnectUserId)
                : dataSource.getSectionUrl(section);
        // Headers are fetched from the data source on every load, so they follow its current
        // values.
        webView.loadUrl(url, dataSource.getHeaders());
    }

    private void callPage(String script) {
        // evaluateJavascript exists from API 19. Older versions run the script as a javascript:
        // URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }
}
