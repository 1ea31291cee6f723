/*
 * Stores the running Application in a static field during onCreate, so getInstance returns null
 * until onCreate has run.
 */
package com.draviren.mobile.newpharmacist;

import android.app.Application;

/**
 * Description:应用的Application，getInstance() 返回运行中的实例
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
