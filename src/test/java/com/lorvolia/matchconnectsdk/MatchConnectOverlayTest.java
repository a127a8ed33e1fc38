/*
 * Drives the overlay inside Robolectric: the host Activity builds a MatchConnect, openOverlay
 * starts an intent for MatchConnectActivity, and startOverlay launches that intent. The activity
 * also serves as the page's JavaScript interface, so tests call page methods on it directly.
 * Checks read the WebView shadow for loaded URLs, headers and evaluated scripts, after idling the
 * main looper where SDK work is posted. view() and page() read the overlay field, so they only
 * work after startOverlay.
 */
package com.lorvolia.matchconnectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorvolia.matchconnectsdk.MatchConnect.MatchConnectSection;
import com.lorvolia.matchconnectsdk.activity.MatchConnectActivity;
import com.lorvolia.matchconnectsdk.constant.WebViewConstant;
import com.lorvolia.matchconnectsdk.error.MatchConnectError;
import com.lorvolia.matchconnectsdk.listener.UsersListValidationListener;
import com.lorvolia.matchconnectsdk.model.vo.MatchConnectActivityData;
import com.lorvolia.matchconnectsdk.model.vo.MatchConnectUser;
import com.lorvolia.matchconnectsdk.model.vo.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The overlay's jobs, run as the integrating app runs them: its Activity builds the SDK and opens the overlay. */
@RunWith(RobolectricTestRunner.class)
public class MatchConnectOverlayTest {

    private Activity app;
    private MatchConnect sdk;
    private final Recorder recorder = new Recorder();
    private ActivityController<MatchConnectActivity> overlay;

    @Before
    public void buildSdk() {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new MatchConnect(app, "secret", "7");
    }

    /** Starts the overlay that the SDK asked for, and returns the page's JavaScript interface. */
    private MatchConnectActivity startOverlay() {
        // getNextStartedActivity consumes the intent the SDK started, so each call needs a fresh
        // openOverlay or openUserProfile before it.
        overlay = Robolectric.buildActivity(MatchConnectActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return (MatchConnectActivity) page().getJavascriptInterface("Android");
    }

    /** The MatchConnectView: the page's WebView, then the progress bar. */
    private ViewGroup view() {
        ViewGroup content = overlay.get().findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private ShadowWebView page() {
        return shadowOf((WebView) view().getChildAt(0));
    }

    private MatchConnectActivityData nextPageData() {
        sdk.openOverlay();
        // Reads the parcel the SDK put in the intent, so tests see what the next page would get
        // without launching it; this also consumes the intent.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra("com.lorvolia.matchconnectsdk.constant.EXTRA_MATCH_CONNECT_ACTIVITY_DATA");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsTheSdkWithItsCredentials() {
        assertTrue(MatchConnect.isCompatible());
        MatchConnectActivityData data = nextPageData();
        assertEquals("7", data.getMainUserId());
        assertEquals("secret", data.getSecretKey());
        // The app id is expected to come from the host app's package name.
        assertEquals(app.getPackageName(), data.getAppId());
    }

    @Test
    public void openOverlayShowsTheSectionPage() {
        // openOverlay is expected to return null on success and a MatchConnectError on failure.
        assertNull(sdk.openOverlay(MatchConnectSection.ACQUAINTANCES));
        MatchConnectActivity page = startOverlay();
        assertEquals(overlay.get(), page);
        assertEquals(WebViewConstant.getNewPageUrl() + "?host_user_id=7&application_id=" + app.getPackageName() + "&secret_key=secret",
                page().getLastLoadedUrl());
        assertEquals("0.3.4", page().getLastAdditionalHttpHeaders().get("PA-Sdk-Version"));
        // The progress bar shows until the WebViewClient reports the page finished; the test calls
        // onPageFinished itself because Robolectric's WebView loads nothing.
        assertEquals(View.VISIBLE, view().getChildAt(1).getVisibility());
        page().getWebViewClient().onPageFinished((WebView) view().getChildAt(0), page().getLastLoadedUrl());
        assertEquals(View.GONE, view().getChildAt(1).getVisibility());
    }

    @Test
    public void openOverlayFailsOnceTheActivityIsGone() throws Exception {
        // The host Activity is destroyed before the SDK gets it, and openOverlay is expected to
        // fail once that Activity is garbage-collected; one System.gc call does not guarantee
        // collection, so the loop retries up to 50 times, 20 ms apart.
        MatchConnect orphan = new MatchConnect(Robolectric.buildActivity(Activity.class).setup().destroy().get(), "secret", "7");
        MatchConnectError error = null;
        for (int i = 0; i < 50 && error == null; i++) {
            System.gc();
            Thread.sleep(20);
            error = orphan.openOverlay();
        }
        assertNotNull(error);
    }

    @Test
    public void userSettersReachTheOpenPageAndTheNextOne() {
        sdk.openOverlay();
        startOverlay();
        // Setters on an open page are expected to reload it with the new query after idling; the
        // photo URL and nickname are percent-encoded, so & becomes %26 and the space %20.
        sdk.setUserId("8");
        sdk.setUserNickname("Ann & Bo");
        sdk.setUserPhotoUrl("http://photos/ann.png");
        idle();
        assertTrue(page().getLastLoadedUrl(), page().getLastLoadedUrl().endsWith(
                "?host_user_id=8&application_id=" + app.getPackageName() + "&secret_key=secret&host_user_photo=http%3A%2F%2Fphotos%2Fann.png&host_user_nickname=Ann%20%26%20Bo"));
        assertEquals("Ann & Bo", nextPageData().getMainUserNickname());
    }

    @Test
    public void openUserProfileShowsThatUsersPage() {
        // Only getId is given; the expected URL is built from getUserDetailsPageUrl(42), so the id
        // "42" is expected to be read as a number.
        sdk.openUserProfile(new MatchConnectUser() {
            @Override
            public String getId() {
                return "42";
            }
        }, recorder);
        // Read straight from answers without next(), since success is expected before any looper
        // idling.
        assertEquals("success", recorder.answers.remove(0));
        startOverlay();
        assertTrue(page().getLastLoadedUrl().startsWith(WebViewConstant.getUserDetailsPageUrl(42) + "?host_user_id=7"));

        // A non-numeric id is expected to fail through onError and start no activity.
        sdk.openUserProfile("not a number", recorder);
        assertTrue(recorder.answers.remove(0) instanceof MatchConnectError);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pageEventsReachTheRegisteredListenerOnly() throws Exception {
        sdk.registerMatchConnectEventsListener(recorder);
        sdk.openOverlay();
        MatchConnectActivity page = startOverlay();
        // Interface calls reach the registered listener; startGame's JSON argument becomes a User,
        // recorded here as "startGame 5".
        page.login();
        page.getPhoto();
        page.startGame("{\"id\":\"5\"}");
        assertEquals("login", recorder.next());
        assertEquals("getPhoto", recorder.next());
        assertEquals("startGame 5", recorder.next());
        assertTrue(page.isFinishing());

        // Once unregistered, the same call records nothing even after posted work runs.
        sdk.unregisterMatchConnectEventsListener();
        page.login();
        idle();
        assertTrue(recorder.answers.isEmpty());
    }

    @Test
    public void validationListenerExcludesUsersFromThePage() {
        final List<String> proposed = new ArrayList<String>();
        // Records the ids offered for validation and returns "2", which the page is expected to
        // get back in a didValidateMatchingUsers call.
        sdk.registerUsersListValidationListener(new UsersListValidationListener() {
            @Override
            public List<String> validateUsers(List<User> users) {
                proposed.addAll(Recorder.ids(users));
                return Arrays.asList("2");
            }
        });
        sdk.openOverlay();
        MatchConnectActivity page = startOverlay();
        page.validateMatchingUsers("[{\"id\":\"1\"},{\"id\":\"2\"}]");
        idle();
        assertEquals(Arrays.asList("1", "2"), proposed);
        assertEquals("didValidateMatchingUsers([\"2\"])", page().getLastEvaluatedJavascript());

        // With no listener the page still gets a reply, an empty array, and the old listener is
        // not called again, so proposed keeps two ids.
        sdk.unregisterUsersListValidationListener();
        page.validateMatchingUsers("[{\"id\":\"3\"}]");
        idle();
        assertEquals(2, proposed.size());
        assertEquals("didValidateMatchingUsers([])", page().getLastEvaluatedJavascript());
    }

    @Test
    public void signInTokensAreStored() {
        sdk.openOverlay();
        MatchConnectActivity page = startOverlay();
        // A login_completed deep link arriving through onNewIntent carries URL-encoded JSON; both
        // tokens are expected to be appended to the reloaded page URL.
        overlay.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://login_completed?data="
                + Uri.encode("{\"match_connect_token\":\"mc1\",\"facebook_token\":\"fb1\"}"))));
        idle();
        String signedIn = page().getLastLoadedUrl();
        assertTrue(signedIn, signedIn.endsWith("&match_connect_token=mc1&facebook_token=fb1"));

        // A token change sent by the page is not expected to reload it, but it reaches the next
        // overlay's data.
        page.matchConnectTokenDidChange("mc2");
        idle();
        assertEquals(signedIn, page().getLastLoadedUrl());
        assertEquals("mc2", nextPageData().getMatchConnectToken());
        // An empty token is expected to clear the stored token to null while the facebook token
        // stays.
        page.matchConnectTokenDidChange("");
        idle();
        MatchConnectActivityData data = nextPageData();
        assertNull(data.getMatchConnectToken());
        assertEquals("fb1", data.getFacebookToken());
    }

    @Test
    public void pageResourcesSetTheSdkTexts() {
        // With storage permission granted, getPhoto opens the chooser at once, as PhotoTest shows,
        // so its title can be checked.
        shadowOf(app.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdk.openOverlay();
        MatchConnectActivity page = startOverlay();
        // A page-sent get_photo_title is expected to become the chooser's EXTRA_TITLE.
        page.updateResources("{\"get_photo_title\":\"Pick a face\"}");
        page.getPhoto();
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("Pick a face", chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void navigationGoesBackThenCloses() {
        sdk.openOverlay();
        MatchConnectActivity page = startOverlay();
        page.openInBrowser("https://example.org/rules");
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/rules", browser.getDataString());

        // Back uses WebView history while it can go back, and finishes the overlay only when it
        // cannot.
        page().setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(page.isFinishing());
        page().setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // A second overlay replaces the overlay field, so page() now reads the new one;
        // closeWebView finishes it.
        sdk.openOverlay();
        page = startOverlay();
        page.closeWebView();
        assertTrue(page.isFinishing());
    }
}
