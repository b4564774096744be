/*
 * Callback with a single method, run once scrolling stops.
 */
package com.dorrinix.util.listeners;

public interface OnScrollStoppedListener {
    void onScrollStopped();
}
