/*
 * Runs the SDK's acquaintance calls over HTTP against a MatchConnectApiStub that each test starts
 * on a free loopback port and points the SDK at through a system property. Answers are collected
 * by the shared Recorder, whose next() idles the main looper until one arrives. Each test
 * therefore makes its calls first and then reads the answers back in call order.
 */
package com.lorvolia.matchconnectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorvolia.matchconnectsdk.constant.WebViewConstant;
import com.lorvolia.matchconnectsdk.error.MatchConnectError;
import com.lorvolia.matchconnectsdk.stub.MatchConnectApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The acquaintance requests, run as the integrating app runs them, against the web API's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AcquaintanceRequestsTest {

    private MatchConnectApiStub api;
    private Activity app;
    private final Recorder recorder = new Recorder();

    @Before
    public void startApi() throws Exception {
        api = new MatchConnectApiStub();
        // Set per test because each stub gets a fresh port; stopApi clears it so no later test
        // points at a stopped server.
        System.setProperty(WebViewConstant.BASE_URL_PROPERTY, api.getUrl());
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopApi() {
        System.clearProperty(WebViewConstant.BASE_URL_PROPERTY);
        api.stop();
    }

    @Test
    public void postedEventsAreTheCurrentUsersAcquaintances() throws Exception {
        MatchConnect sdk = new MatchConnect(app, "secret", "100");
        sdk.postAcquaintanceEvent("200", recorder);
        sdk.postAcquaintanceEvent("300", recorder);
        // All three calls go out before any answer is read, so the two successes and then the list
        // are expected in that order.
        sdk.getAcquaintances(recorder);
        assertEquals("success", recorder.next());
        assertEquals("success", recorder.next());
        assertEquals(Arrays.asList("200", "300"), recorder.next());

        // The stub keys stored acquaintances by application and host user, so after switching to
        // user 400 the list starts empty.
        sdk.setUserId("400");
        sdk.getAcquaintances(recorder);
        assertEquals(Collections.emptyList(), recorder.next());
        sdk.postAcquaintanceEvent("500", recorder);
        sdk.getAcquaintances(recorder);
        assertEquals("success", recorder.next());
        assertEquals(Collections.singletonList("500"), recorder.next());
    }

    @Test
    public void checkAnswersFromPostedEvents() throws Exception {
        MatchConnect sdk = new MatchConnect(app, "secret", "100");
        sdk.postAcquaintanceEvent("200", recorder);
        sdk.isUserAcquaintedWith("200", recorder);
        sdk.isUserAcquaintedWith("300", recorder);
        assertEquals("success", recorder.next());
        assertEquals(true, recorder.next());
        assertEquals(false, recorder.next());
    }

    @Test
    public void refusedCallReachesTheListenerAsAnError() throws Exception {
        // With a null secret key the call is expected to be refused, and the refusal must reach
        // the listener as a MatchConnectError.
        new MatchConnect(app, null, "100").getAcquaintances(recorder);
        assertTrue(recorder.next() instanceof MatchConnectError);
    }
}
