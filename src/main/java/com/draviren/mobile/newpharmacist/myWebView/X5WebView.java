/*
 * Subclass of the com.tencent.smtt.sdk WebView that adds only a Context constructor.
 */
package com.draviren.mobile.newpharmacist.myWebView;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

/**
 * Description:X5内核的WebView
 */
public class X5WebView extends WebView {

    public X5WebView(Context context) {
        super(context);
    }
}
