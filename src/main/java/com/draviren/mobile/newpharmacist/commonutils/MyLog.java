/*
 * Passes debug and error messages, with their tag, straight to android.util.Log.
 */
package com.draviren.mobile.newpharmacist.commonutils;

import android.util.Log;

/**
 * Description:日志工具，通过 android.util.Log 输出
 */
public class MyLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
