/*
 * Declares a listener that receives a progress value as an int.
 */
package com.garvenex.radio.listener;

public interface ProgressListener {
    void onProgress(int progress);
}
