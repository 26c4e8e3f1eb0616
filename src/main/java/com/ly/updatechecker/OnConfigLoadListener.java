/*
 * Callback with one method for loaded config text and one for failure.
 */
package com.ly.updatechecker;

public interface OnConfigLoadListener {
    void onConfigLoad(String data);

    void onFailure(Exception e);
}
