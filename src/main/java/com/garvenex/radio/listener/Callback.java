/*
 * Declares a listener with one method that takes no arguments.
 */
package com.garvenex.radio.listener;

public interface Callback {
    void onDone();
}
