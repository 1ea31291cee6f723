/*
 * Field initializers create the activity and its context first, then the constructor gives the
 * context its bridge before it looks up the manager; createView and setProps depend on that order.
 * The static helpers reach what lies under a view: the platform WebView, its Robolectric shadow
 * and the object added as "bridge". listen and send carry local broadcasts on the running
 * MainApplication, and delivery waits for the main looper, which idle runs.
 */
package com.draviren.mobile.newpharmacist;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.draviren.mobile.newpharmacist.myWebView.MyReactWebViewManager;
import com.draviren.mobile.newpharmacist.myWebView.X5WebView;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * React Native's part, under Robolectric, as the app joins it: MainActivity's packages give the manager of
 * "RCTWebView", which creates the view in a ThemedReactContext over an Activity; props are set as React
 * Native sets them. React Native's JS bridge (CatalystInstance) is native code: a Mockito mock stands in.
 */
public class ReactNativeSide {

    /**
     * setup() takes the activity through create, start and resume, and tests read back the
     * activities it was asked to start.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(activity);
    public final ViewManager manager;

    public ReactNativeSide() {
        // Must come before any manager or view is made; deep stubs make chained calls on the
        // bridge return mocks rather than null.
        reactContext.initializeWithInstance(mock(CatalystInstance.class, RETURNS_DEEP_STUBS));
        manager = viewManager(MyReactWebViewManager.REACT_CLASS);
    }

    // 同名视图后注册者生效，与 React Native 的 ViewManagerRegistry 相同
    private ViewManager viewManager(String name) {
        List<ReactPackage> packages = new MainActivity().getPackages();
        // Searches from the last package back: with [MainReactPackage, MyReactPackage], i starts
        // at 1, so MyReactPackage's manager is checked first.
        for (int i = packages.size() - 1; i >= 0; i--) {
            for (ViewManager viewManager : packages.get(i).createViewManagers(reactContext)) {
                if (viewManager.getName().equals(name)) {
                    return viewManager;
                }
            }
        }
        throw new IllegalStateException("no view manager " + name);
    }

    public X5WebView createView() {
        // Each call makes a new ThemedReactContext over the same activity, and the cast fails if
        // the manager returns another view type.
        return (X5WebView) manager.createView(new ThemedReactContext(reactContext, activity), new JSResponderHandler());
    }

    /** Sets props given as name, value, name, value... */
    @SuppressWarnings("unchecked")
    public void setProps(X5WebView view, Object... namesAndValues) {
        // LinkedHashMap keeps the given order for the key iterator. A repeated name keeps its
        // first place but takes the last value, and an odd count of arguments throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Object> props = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            props.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        Iterator<String> names = props.keySet().iterator();
        // Can be walked only once, since it shares the single names iterator; any call other than
        // hasNextKey is answered as nextKey.
        ReadableMapKeySetIterator keys = mock(ReadableMapKeySetIterator.class, call ->
                call.getMethod().getName().equals("hasNextKey") ? names.hasNext() : names.next());
        // Calls not listed return the stored object as it is, so getString or getDouble need a
        // value of that type. getInt accepts any Number, so 2.0 gives 2, and a prop set to null
        // reports isNull.
        ReadableMap map = mock(ReadableMap.class, call -> switch (call.getMethod().getName()) {
            case "keySetIterator" -> keys;
            case "hasKey" -> props.containsKey(call.<String>getArgument(0));
            case "isNull" -> props.get(call.<String>getArgument(0)) == null;
            case "getInt" -> ((Number) props.get(call.<String>getArgument(0))).intValue();
            default -> props.get(call.<String>getArgument(0));
        });
        manager.updateProperties(view, new ReactStylesDiffMap(map));
    }

    public static WebView systemView(X5WebView view) {
        // The cast expects getView() to hand back the platform android.webkit.WebView that
        // Robolectric shadows.
        return (WebView) view.getView();
    }

    public static ShadowWebView shadow(X5WebView view) {
        return Shadows.shadowOf(systemView(view));
    }

    public static MyReactWebViewManager.javascriptInterface bridge(X5WebView view) {
        // Null when no object was added under that name.
        return (MyReactWebViewManager.javascriptInterface) shadow(view).getJavascriptInterface("bridge");
    }

    /** The local broadcasts of this action from now on. */
    public static List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        // The receiver is never unregistered, so it keeps collecting until the test ends.
        LocalBroadcastManager.getInstance(MainApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    public static void send(Intent intent) {
        LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
        // Runs the looper so that receivers have the intent before send returns.
        idle();
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
