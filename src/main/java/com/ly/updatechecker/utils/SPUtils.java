/*
 * Each getInstance builds a new wrapper over the named private preferences. The wrapper opens them
 * through the application held by Utils, so Utils.init must have run first. Writes go through
 * apply: they return before reaching disk, yet reads through the same preferences see the new
 * value at once.
 */
package com.ly.updatechecker.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences of one name; an absent int reads 0, an absent boolean false and an absent
 * string "".
 */
public final class SPUtils {

    private final SharedPreferences sp;

    private SPUtils(String name) {
        sp = Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(String name) {
        return new SPUtils(name);
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return sp.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }
}
