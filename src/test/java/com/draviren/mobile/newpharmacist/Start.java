package com.draviren.mobile.newpharmacist;

import com.draviren.mobile.newpharmacist.myWebView.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: React Native's part for one RCTWebView, with the url, accessToken and phone props given on
 * the command line: mvn -q test -Dtest=Start -Durl=... -DaccessToken=... -Dphone=...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ReactNativeSide reactNative = new ReactNativeSide();
        X5WebView view = reactNative.createView();
        reactNative.setProps(view, "url", System.getProperty("url", "https://store-app.example"),
                "accessToken", System.getProperty("accessToken"), "phone", Double.valueOf(System.getProperty("phone", "0")));
        System.out.println("loaded: " + ReactNativeSide.shadow(view).getLastLoadedUrl());
        System.out.println("bridge.getToken(): " + ReactNativeSide.bridge(view).getToken());
        System.out.println("bridge.getPhone(): " + ReactNativeSide.bridge(view).getPhone());
    }
}
