/*
 * Reads and writes string and long values in one private preferences file, named by NAME.
 */
package com.draviren.mobile.newpharmacist.commonutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.draviren.mobile.newpharmacist.MainApplication;

/**
 * Description:保存在应用 SharedPreferences 中的键值
 */
public class SharedPreferencesHelper {

    private static final String NAME = "newpharmacist";
    private final SharedPreferences preferences;

    private SharedPreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    //系统已为每个名字缓存同一个 SharedPreferences，这里跟随当前的 MainApplication
    public static SharedPreferencesHelper getInstance() {
        return new SharedPreferencesHelper(MainApplication.getInstance());
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes the file in the background, without reporting
        // whether the write failed.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // Returns null when the key was never written.
        return preferences.getString(key, null);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }
}
