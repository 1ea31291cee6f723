/*
 * Gives React Native a new MyReactWebViewManager on each createViewManagers call, and no native or
 * JavaScript modules.
 */
package com.draviren.mobile.newpharmacist.myWebView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Description:把 RCTWebView 交给 React Native
 */
public class MyReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // MainActivity lists this package after MainReactPackage, so this manager wins the lookup
        // by name, which is done from the last package back.
        return Arrays.<ViewManager>asList(new MyReactWebViewManager());
    }
}
