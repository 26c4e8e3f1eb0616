package com.ly.updatechecker.utils;

import android.app.Application;

/**
 * Holds the application that SPUtils reads its preferences through.
 */
public final class Utils {

    private static Application sApp;

    private Utils() {
    }

    public static void init(Application app) {
        sApp = app;
    }

    static Application getApp() {
        return sApp;
    }
}
