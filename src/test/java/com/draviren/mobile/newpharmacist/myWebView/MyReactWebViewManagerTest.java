/*
 * Robolectric tests that pin down the RCTWebView manager as React Native drives it through
 * ReactNativeSide. They check the settings and clients of a new view, and the url, html,
 * accessToken and phone props. They also check the calls on the "bridge" object and the local
 * "onBroadcast" intents those calls send, and the "codeBroadcast" intents that run script in the
 * remembered store pages. Finally they cover how the WebViewClient handles links, finished loads,
 * SSL, auth and errors. The manager's static fields outlive one view, so setUp resets them before
 * each test builds a fresh harness and view.
 */
package com.draviren.mobile.newpharmacist.myWebView;

import static com.draviren.mobile.newpharmacist.ReactNativeSide.bridge;
import static com.draviren.mobile.newpharmacist.ReactNativeSide.idle;
import static com.draviren.mobile.newpharmacist.ReactNativeSide.listen;
import static com.draviren.mobile.newpharmacist.ReactNativeSide.send;
import static com.draviren.mobile.newpharmacist.ReactNativeSide.shadow;
import static com.draviren.mobile.newpharmacist.ReactNativeSide.systemView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draviren.mobile.newpharmacist.MainApplication;
import com.draviren.mobile.newpharmacist.ReactNativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyReactWebViewManagerTest {

    /**
     * The two addresses the manager remembers views for: HOME in x5WebViews and RETURN_VISIT in
     * x5WebViews2.
     */
    private static final String HOME = "https://store-app.example";
    private static final String RETURN_VISIT = "https://store-app.example/returnVisit";

    private ReactNativeSide reactNative;
    private X5WebView view;

    @Before
    public void setUp() {
        // Without this reset, static state would carry remembered pages and key from one test into
        // the next.
        MyReactWebViewManager.x5WebViews = null;
        MyReactWebViewManager.x5WebViews2 = null;
        MyReactWebViewManager.key = 1;
        reactNative = new ReactNativeSide();
        view = reactNative.createView();
    }

    /**
     * Makes a fresh view given only a url, which is how pages get remembered.
     */
    private X5WebView viewAt(String url) {
        X5WebView page = reactNative.createView();
        reactNative.setProps(page, "url", url);
        return page;
    }

    /**
     * Keeps the intents' order, and an intent without the extra gives null.
     */
    private static List<String> dataTypes(List<Intent> intents) {
        List<String> types = new ArrayList<>();
        for (Intent intent : intents) {
            types.add(intent.getStringExtra("dataType"));
        }
        return types;
    }

    /**
     * The dataType extra names a second extra that holds the value: ("cameraCode", "1") gives
     * dataType=cameraCode and cameraCode=1.
     */
    private static Intent codeBroadcast(String dataType, String value) {
        return new Intent("codeBroadcast").putExtra("dataType", dataType).putExtra(dataType, value);
    }

    @Test
    public void createsConfiguredX5WebView() {
        // Robolectric's RoboWebSettings records each setting so the test can read it back.
        RoboWebSettings settings = (RoboWebSettings) systemView(view).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getAppCacheEnabled());
        // The app cache goes to the app's private "cache" directory, as returned by getDir.
        assertEquals(MainApplication.getInstance().getDir("cache", Context.MODE_PRIVATE).getPath(), settings.getAppCachePath());
        assertNotNull(shadow(view).getWebChromeClient());
        assertNotNull(shadow(view).getWebViewClient());
        assertNotNull(bridge(view));
    }

    @Test
    public void urlLoadsAndRemembersStorePages() {
        reactNative.setProps(view, "url", "https://store-app.example/other");
        assertEquals("https://store-app.example/other", shadow(view).getLastLoadedUrl());
        // A page other than the two store pages loads but is not remembered.
        assertNull(MyReactWebViewManager.x5WebViews);
        X5WebView home = viewAt(HOME);
        X5WebView returnVisit = viewAt(RETURN_VISIT);
        assertSame(home, MyReactWebViewManager.x5WebViews);
        assertSame(returnVisit, MyReactWebViewManager.x5WebViews2);
    }

    @Test
    public void htmlIsShown() {
        reactNative.setProps(view, "html", "<p>hi</p>");
        assertEquals("<p>hi</p>", shadow(view).getLastLoadData().data);
    }

    @Test
    public void accessTokenIsKeptUnlessEmpty() {
        reactNative.setProps(view, "accessToken", "abc");
        // Each of null, "null" and "undefined" is treated as no token and leaves "abc" in place.
        for (String empty : new String[] {null, "null", "undefined"}) {
            reactNative.setProps(view, "accessToken", empty);
        }
        assertEquals("abc", bridge(view).getToken());
    }

    @Test
    public void phoneIsKeptWhole() {
        // The phone is zero before any phone prop arrives.
        assertEquals(0, bridge(view).getPhone());
        // JavaScript numbers arrive as doubles. 13812345678 is above the int maximum of
        // 2147483647, so it can only come back whole as a long.
        reactNative.setProps(view, "phone", 13812345678d);
        assertEquals(13812345678L, bridge(view).getPhone());
    }

    @Test
    public void driverIsDeviceModel() {
        assertEquals(Build.MODEL, bridge(view).getDriver());
    }

    @Test
    public void cameraRequestsAreBroadcast() {
        // Listening starts before the calls, and idle delivers the queued broadcasts.
        List<Intent> sent = listen("onBroadcast");
        MyReactWebViewManager.javascriptInterface bridge = bridge(view);
        bridge.getCamera();
        bridge.getZfbPayCamera();
        bridge.WxPayCamera();
        bridge.tiHuoCamera();
        bridge.memberCamera();
        idle();
        // The dataType strings do not all match the method names: getZfbPayCamera sends
        // "ZfbPaycamera" and getCamera sends "camera".
        assertEquals(List.of("camera", "ZfbPaycamera", "WxPaycamera", "tiHuoCamera", "memberCamera"), dataTypes(sent));
    }

    @Test
    public void shareIsBroadcastWithItsData() {
        List<Intent> sent = listen("onBroadcast");
        bridge(view).share("{\"title\":\"t\"}");
        idle();
        assertEquals(List.of("share"), dataTypes(sent));
        // The payload travels in the extra named by its dataType.
        assertEquals("{\"title\":\"t\"}", sent.get(0).getStringExtra("share"));
    }

    @Test
    public void backRequestsAreBroadcast() {
        List<Intent> sent = listen("onBroadcast");
        bridge(view).forgetPasswordBack();
        bridge(view).beiHuoBack();
        idle();
        assertEquals(List.of("forgetPasswordBack", "beiHuoBack"), dataTypes(sent));
    }

    @Test
    public void recommendedOrderIsBroadcastWithItsData() {
        List<Intent> sent = listen("onBroadcast");
        bridge(view).recommendOrderMessage("order-1");
        idle();
        assertEquals(List.of("orderMessage"), dataTypes(sent));
        assertEquals("order-1", sent.get(0).getStringExtra("orderMessage"));
    }

    @Test
    public void scanResultRunsOnRememberedPagesOnly() {
        // No store page is remembered yet, so the scan result reaches no view.
        send(codeBroadcast("cameraCode", "1"));
        assertNull(shadow(view).getLastLoadedUrl());
        X5WebView home = viewAt(HOME);
        X5WebView returnVisit = viewAt(RETURN_VISIT);
        // The value holds a double quote, which must reach the script escaped as \" inside the
        // quoted argument.
        send(codeBroadcast("cameraCode", "69\"01"));
        assertEquals("javascript:getAndroidCameData(\"69\\\"01\")", shadow(home).getLastLoadedUrl());
        assertEquals("javascript:getAndroidCameData(\"69\\\"01\")", shadow(returnVisit).getLastLoadedUrl());
        // One log is written per remembered page, so there are two.
        assertEquals(2, ShadowLog.getLogsForTag("<<<<<x5WebViews").stream().filter(log -> log.msg.equals("69\"01")).count());
    }

    @Test
    public void cleanTokenRunsOnRememberedPages() {
        X5WebView home = viewAt(HOME);
        X5WebView returnVisit = viewAt(RETURN_VISIT);
        // cleanToken runs clearAuthToken with the value on both remembered pages.
        send(codeBroadcast("cleanToken", "yes"));
        assertEquals("javascript:clearAuthToken(\"yes\")", shadow(home).getLastLoadedUrl());
        assertEquals("javascript:clearAuthToken(\"yes\")", shadow(returnVisit).getLastLoadedUrl());
    }

    @Test
    public void otherSchemesAndOriginsGoToSystemOwnOriginStays() {
        reactNative.setProps(view, "url", HOME);
        WebViewClient client = shadow(view).getWebViewClient();
        // A tel: link is handed to the system as a browsable ACTION_VIEW intent, and the WebView
        // does not load it.
        assertTrue(client.shouldOverrideUrlLoading(systemView(view), "tel:10086"));
        Intent started = Shadows.shadowOf(reactNative.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:10086"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // This has the same host as the loaded HOME page, so the WebView loads it itself and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(systemView(view), "https://store-app.example/a"));
        assertNull(Shadows.shadowOf(reactNative.activity).getNextStartedActivity());
        // A different host on https is also sent out of the app.
        assertTrue(client.shouldOverrideUrlLoading(systemView(view), "https://other.example/a"));
        assertEquals(Uri.parse("https://other.example/a"), Shadows.shadowOf(reactNative.activity).getNextStartedActivity().getData());
        // From here on Robolectric throws when no activity resolves a started intent, so the
        // weixin: link shows that such a failure still ends with true.
        Shadows.shadowOf(reactNative.activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(systemView(view), "weixin://dl/scan"));
    }

    @Test
    public void everySecondFinishedLoadSendsOffLoading() {
        List<Intent> sent = listen("onBroadcast");
        WebViewClient client = shadow(view).getWebViewClient();
        // The first finished load sends nothing. Of the three that follow, the second and fourth
        // finishes each send offLoading, giving two.
        client.onPageFinished(systemView(view), HOME);
        idle();
        assertTrue(sent.isEmpty());
        for (int i = 0; i < 3; i++) {
            client.onPageFinished(systemView(view), HOME);
        }
        idle();
        assertEquals(List.of("offLoading", "offLoading"), dataTypes(sent));
    }

    @Test
    public void sslErrorCancelsAuthProceedsErrorIsLogged() {
        WebView systemView = systemView(view);
        WebViewClient client = shadow(view).getWebViewClient();
        SslErrorHandler ssl = mock(SslErrorHandler.class);
        // A null SslError is enough, and the handler must be cancelled.
        client.onReceivedSslError(systemView, ssl, null);
        verify(ssl, atLeastOnce()).cancel();
        HttpAuthHandler auth = mock(HttpAuthHandler.class);
        client.onReceivedHttpAuthRequest(systemView, auth, "host", "realm");
        // Auth proceeds with the host and realm it was asked for.
        verify(auth).proceed("host", "realm");
        WebResourceError error = mock(WebResourceError.class);
        // The error is logged under the tag WXEntryActivity as onReceivedError: followed by the
        // code.
        when(error.getErrorCode()).thenReturn(-2);
        client.onReceivedError(systemView, mock(WebResourceRequest.class), error);
        assertTrue(ShadowLog.getLogsForTag("WXEntryActivity").stream().anyMatch(log -> log.msg.equals("onReceivedError:-2")));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void defaultZoomFollowsScreenDensity() {
        assertEquals(WebSettings.ZoomDensity.FAR, systemView(view).getSettings().getDefaultZoom());
    }
}
