/*
 * Exposes a Tencent X5 WebView to React Native under the name RCTWebView, and relays messages
 * between its pages and the rest of the app. createViewInstance sets up each view: settings, a
 * client that sends off-site links to the system, and a JavaScript bridge object named "bridge".
 * React props load a URL or HTML and store the access token and phone number in
 * SharedPreferencesHelper, where bridge getters read them back. Bridge methods send "onBroadcast"
 * local broadcasts tagged by dataType. A single CodeBroadcast receiver listens on "codeBroadcast"
 * and calls page functions in the views that setUrl saved for two fixed URLs, using static state
 * shared by every view.
 */
package com.draviren.mobile.newpharmacist.myWebView;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.draviren.mobile.newpharmacist.MainApplication;
import com.draviren.mobile.newpharmacist.commonutils.MyLog;
import com.draviren.mobile.newpharmacist.commonutils.SharedPreferencesHelper;

import org.json.JSONObject;

/**
 * Description:This is MyReactWebViewManager
 * x5WebViews : 用于H5页面调用APP方法获取X5WebView
 */
public class MyReactWebViewManager extends SimpleViewManager<X5WebView> {

    /**
     * React Native looks up this manager by the name that getName returns, so JS code must ask for
     * exactly this string.
     */
    public static final String REACT_CLASS = "RCTWebView";
    String TAG = "JavascriptInterface";
    /**
     * Counts page-load finishes for onPageFinished, cycling 1→2→1. It is static, so finishes from
     * every view instance add to the same count.
     */
    public static int key = 1;
    /**
     * Set by setUrl when a view loads the first fixed URL; CodeBroadcast runs page JavaScript in
     * it. A later view loading the same URL replaces the reference.
     */
    public static X5WebView x5WebViews = null;
    /**
     * Same role as x5WebViews but for the second fixed URL, and CodeBroadcast updates both.
     */
    public static X5WebView x5WebViews2 = null;
    /**
     * Null until the first view is created. The null check below means later views reuse one
     * registration, so each "codeBroadcast" intent is handled once rather than once per view.
     */
    private static CodeBroadcast codeBroadcast = null;

    @Override
    public String getName() {
        return REACT_CLASS;
    }
    //API给与基本基础设置
    @Override
    protected X5WebView createViewInstance(final ThemedReactContext reactContext) {
        //注册广播，所有视图共用一个接收者
        if (codeBroadcast == null) {
            codeBroadcast = new CodeBroadcast();
            // The receiver is registered with the application-wide LocalBroadcastManager, so only
            // senders in this process reach it, and the registration is not tied to any one React
            // context.
            IntentFilter intentFilte = new IntentFilter("codeBroadcast");
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).registerReceiver(codeBroadcast, intentFilte);
        }

        X5WebView x5 = new X5WebView(reactContext);
        WebSettings webSettings = x5.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // getDir creates the private directory if it does not exist yet; the application cache is
        // stored there with a limit of 1024*1024*8 = 8,388,608 bytes.
        final String dir = MainApplication.getInstance().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(dir);
        webSettings.setAppCacheMaxSize(1024*1024*8);
        DisplayMetrics metrics = reactContext.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        // Only exact density values match: HIGH, XHIGH and TV give FAR, MEDIUM gives MEDIUM, LOW
        // gives CLOSE. Any other density, such as XXHIGH, falls through and keeps the default
        // zoom.
        if (density == DisplayMetrics.DENSITY_HIGH) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (density == DisplayMetrics.DENSITY_MEDIUM) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if(density == DisplayMetrics.DENSITY_LOW) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        }else if(density == DisplayMetrics.DENSITY_XHIGH){
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }else if(density == DisplayMetrics.DENSITY_TV){
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        x5.setWebChromeClient(new WebChromeClient());
        //重写WebViewClient类，处理各种通知、请求事件
        x5.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                //非http(s)链接及其他站点的链接交给系统处理
                if (!url.startsWith("http:") && !url.startsWith("https:")
                        || !TextUtils.equals(Uri.parse(url).getAuthority(), Uri.parse(String.valueOf(webView.getUrl())).getAuthority())){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The BROWSABLE category plus the cleared component and selector mean the
                    // intent resolves only by action, data and category, to apps that accept
                    // links.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // If no app can open the link the exception is swallowed, but true is still
                    // returned, so the WebView does not try to load it either.
                    try {
                        reactContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        //没有能打开该链接的应用
                    }
                    MyLog.d("WXEntryActivity","0.0.0.0.0..00.0.0——————————————————————————————————————");
                    return true;
                }else {
                    MyLog.d("WXEntryActivity","shouldOverrideUrlLoading<<<url:"+url);
                    // Returning false lets the WebView itself load same-site http(s) links.
                    return false;
                }
            }

            //当WebView完成加载页面后，回调该函数
            @Override
            public void onPageFinished(WebView webView, final String url) {
                super.onPageFinished(webView, url);
                MyLog.d("WXEntryActivity","key:"+key);
                //每完成两次页面加载，通知关闭加载提示
                if (key >= 2){
                    MyLog.d("WXEntryActivity","onPageFinished——————————————————————————————————————");
                    Intent intent = new Intent("onBroadcast");
                    intent.putExtra("dataType","offLoading");
                    LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
                    key = 1;
                }else {
                    key ++;
                }

            }
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                 MyLog.d("WXEntryActivity","onPageStarted——————————————————————————————————————");
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                MyLog.d("WXEntryActivity","onReceivedError:"+webResourceError.getErrorCode());
            }

            @Override
            public void onScaleChanged(WebView webView, float oldScale, float newScale) {
                super.onScaleChanged(webView, oldScale, newScale);
                MyLog.d("WXEntryActivity","onScaleChanged:");
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                super.doUpdateVisitedHistory(webView, url, isReload);
                MyLog.d("WXEntryActivity","doUpdateVisitedHistory:");
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                MyLog.d("WXEntryActivity","onReceivedSslError");
                // The request is cancelled, so the load stops when the certificate check fails.
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
                super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
                MyLog.d("WXEntryActivity","onReceivedHttpAuthRequest");
                // The host and realm strings are passed to proceed as its two arguments.
                httpAuthHandler.proceed(host,realm);
            }
        });
        // Pages reach this object as window.bridge. Only methods marked @JavascriptInterface are
        // callable, and JavaScript must be enabled, as done above.
        x5.addJavascriptInterface(new javascriptInterface(), "bridge");
        return x5;
    }
    //将URL传递给x5,致使该视图可以移动到正确的页面
    @ReactProp(name = "url")
    public void setUrl(X5WebView view, @Nullable String url) {
        // The bridge is added again under the same name before every load, replacing the object
        // added in createViewInstance.
        view.addJavascriptInterface(new javascriptInterface(), "bridge");
        MyLog.d("WXEntryActivity","页面开始加载页面+++++url:"+url);
        MyLog.d("WXEntryActivity","X5WebView:"+view.toString());
        MyLog.e("TAG", "setUrl:" + url);
        // Comparing with the literal first means a null url matches neither URL. Saving the view
        // lets CodeBroadcast push scan results and token clearing into it.
        if ("https://store-app.example".equals(url)) {
            x5WebViews = null;
            x5WebViews = view;
            MyLog.d("<<<<x5WebViews3", x5WebViews.toString());
        }
        if ("https://store-app.example/returnVisit".equals(url)) {
            x5WebViews2 = null;
            x5WebViews2 = view;
            MyLog.d("<<<<x5WebViews3", x5WebViews2.toString());
        }
        view.loadUrl(url);
    }

    //########接收参数#########
    //将HTML传递给x5以呈现到视图.
    @ReactProp(name = "html")
    public void setHtml(X5WebView view, @Nullable String html) {
        MyLog.e("TAG", "setHtml:" + html);
        // The MIME type carries the charset and the encoding argument is "UTF-8", so non-ASCII
        // text in the HTML string renders correctly.
        view.loadData(html, "text/html; charset=utf-8", "UTF-8");
    }
    // 将 accessToken 传递过来保存
    @ReactProp(name = "accessToken")
    public void setAccessToken(X5WebView view, @Nullable String accessToken) {
        MyLog.e("TAG", "setAccessToken");
        // JS may send the strings "null" or "undefined" for a missing token. These are filtered
        // out so they never overwrite the stored value; a rejected value leaves the earlier token
        // in place.
        if (accessToken != null && !accessToken.equals("null") && !accessToken.equals("undefined") ) {
            SharedPreferencesHelper.getInstance().putString("accessToken", accessToken);
        }
    }
    // 将 phone 传递过来保存
    @ReactProp(name = "phone")
    public void setPhone(X5WebView view, @Nullable double phone) {
        MyLog.e("TAG", "phone:" + phone);
        // The phone arrives as a JS number (double); the cast to long drops any fractional part
        // before storing.
        SharedPreferencesHelper.getInstance().putLong("phone", (long) phone);
    }

    /**
     * @function 自定义一个JavadcriptInterface类，里面有很多接口
     * @note {@link javascriptInterface#getToken()}
     * @note {@link javascriptInterface#getCamera()}
     */
    public class javascriptInterface {
        //给H5页面返回Token
        @JavascriptInterface
        public String getToken() {
            MyLog.e("TAG", "返回给也页面token");
            // Returns whatever setAccessToken last stored under "accessToken".
            return SharedPreferencesHelper.getInstance().getString("accessToken");
        }

        /**
         * 打开相机
         */
        @JavascriptInterface
        public void getCamera() {
            MyLog.d("<<<<<x5WebViews3", "扫描码打开相机");
            // Each scan request sends the same "onBroadcast" action, and the listener tells them
            // apart only by dataType, here "camera". The scan result is expected to return through
            // the "codeBroadcast" path handled by CodeBroadcast.
            Intent intent = new Intent("onBroadcast");
            intent.putExtra("dataType","camera");
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        }

        /**
         * @return 设备型号
         */
        @JavascriptInterface
        public String getDriver() {
            // Build.MODEL is the device model name reported by the system.
            return Build.MODEL;
        }

        /**
         * 支付宝扫描买家付款二维码调用相机
         */
        @JavascriptInterface
        public void getZfbPayCamera() {
            MyLog.d("<<<<<x5WebViews3", "支付宝打开相机");
            Intent intent = new Intent("onBroadcast");
            // Same broadcast as getCamera with dataType "ZfbPaycamera", so the listener can treat
            // this payment-code scan separately.
            intent.putExtra("dataType","ZfbPaycamera");
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        }

        /**
         * 微信扫描买家付款二维码调用相机
         */
        @JavascriptInterface
        public void WxPayCamera() {
            MyLog.d("<<<<<x5WebViews3", "微信打开相机");
            Intent intent = new Intent("onBroadcast");
            // dataType "WxPaycamera" marks this scan as separate from the others.
            intent.putExtra("dataType","WxPaycamera");
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        }

        /**
         * 扫码提货调用相机
         */
        @JavascriptInterface
        public void tiHuoCamera() {
            Intent intent = new Intent("onBroadcast");
            // dataType "tiHuoCamera" identifies this scan request; it writes no log line.
            intent.putExtra("dataType","tiHuoCamera");
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        }

        /**
         * H5页面扫会员二维码调用相机接口
         */
        @JavascriptInterface
        public void memberCamera() {
            MyLog.d("<<<<<x5WebViews3", "扫会员二维码打开相机");
            Intent intent = new Intent("onBroadcast");
            // dataType "memberCamera" identifies the member-code scan.
            intent.putExtra("dataType","memberCamera");
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        }
        /**
         * 返回给也页面Phone
         */
        @JavascriptInterface
        public long getPhone() {
            // Returns 0 when setPhone has never stored a value.
            return SharedPreferencesHelper.getInstance().getLong("phone", 0);
        }

        /**
         * 微信好友分享功能
         * @param data 分享数据
         */
        @JavascriptInterface
        public void share(String data){
            MyLog.d("<<<<<x5WebViews3", "微信分享传过来参数数据:"+data);
            Intent intent = new Intent("onBroadcast");
            intent.putExtra("dataType","share");
            // The page's data string is forwarded unparsed in the "share" extra; its format is
            // left to the listener.
            intent.putExtra("share",data);
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        }

        /**
         * 忘记密码返回登录页
         */
        @JavascriptInterface
        public void forgetPasswordBack(){
            Intent intent = new Intent("onBroadcast");
            // Only dataType is sent, because the listener needs no payload to act on this request.
            intent.putExtra("dataType","forgetPasswordBack");
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        }
        /**
         * 备货页返回首页
         */
        @JavascriptInterface
        public void beiHuoBack() {
            Intent intent = new Intent("onBroadcast");
            // Like forgetPasswordBack, this sends only dataType, with the value "beiHuoBack".
            intent.putExtra("dataType", "beiHuoBack");
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        }

        /**
         * 推荐订单广播信息
         */
        @JavascriptInterface
        public void recommendOrderMessage(String data) {
            MyLog.d("<<<<<x5WebViews3", "接受推荐订单信息数据:" + data);
            Intent intent = new Intent("onBroadcast");
            intent.putExtra("dataType", "orderMessage");
            // dataType is "orderMessage" and the raw string travels in an extra with the same
            // name.
            intent.putExtra("orderMessage", data);
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * 接收扫码结果和清除Token的广播，并调用H5页面的JS方法
     */
    class CodeBroadcast extends BroadcastReceiver {
        // 转成安全的JS字符串字面量
        private String toJsString(String value) {
            // JSONObject.quote wraps the text in double quotes and escapes quotes and backslashes,
            // so a"b becomes "a\"b" and stays one string argument inside the JS call.
            // String.valueOf turns a null extra into the text "null".
            return JSONObject.quote(String.valueOf(value));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // dataType picks the action; a type other than the two cases matches nothing and the
            // broadcast is ignored.
            String type = intent.getStringExtra("dataType");
            switch (type) {
                case "cameraCode":
                    if (x5WebViews != null) {
                        MyLog.d("<<<<<x5WebViews",intent.getStringExtra("cameraCode"));
                        // Calls the page function getAndroidCameData with the scanned text. Each
                        // saved view is null-checked on its own, so the result reaches both pages
                        // when both exist.
                        x5WebViews.loadUrl("javascript:getAndroidCameData(" + toJsString(intent.getStringExtra("cameraCode")) + ")");
                    } else {
                        MyLog.d("<<<<<x5WebViews2", "x5WebViews为null");
                    }
                    if (x5WebViews2 != null) {
                        MyLog.d("<<<<<x5WebViews",intent.getStringExtra("cameraCode"));
                        x5WebViews2.loadUrl("javascript:getAndroidCameData(" + toJsString(intent.getStringExtra("cameraCode")) + ")");
                    } else {
                        MyLog.d("<<<<<x5WebViews2", "x5WebViews为null");
                    }
                    break;
                case "cleanToken"://H5页面清除Token
                    if (x5WebViews != null) {
                        MyLog.d("<<<<<x5WebViews",intent.getStringExtra("cleanToken"));
                        // Calls the page function clearAuthToken in each saved view, passing the
                        // "cleanToken" extra as a quoted string.
                        x5WebViews.loadUrl("javascript:clearAuthToken(" + toJsString(intent.getStringExtra("cleanToken")) + ")");
                    } else {
                        MyLog.d("<<<<<x5WebViews2", "x5WebViews为null");
                    }
                    if (x5WebViews2 != null) {
                        MyLog.d("<<<<<x5WebViews",intent.getStringExtra("cleanToken"));
                        x5WebViews2.loadUrl("javascript:clearAuthToken(" + toJsString(intent.getStringExtra("cleanToken")) + ")");
                    } else {
                        MyLog.d("<<<<<x5WebViews2", "x5WebViews为null");
                    }
                    break;
            }
        }
    }
}
