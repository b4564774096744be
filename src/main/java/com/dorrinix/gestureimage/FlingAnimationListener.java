/*
 * Receives each frame's fling offset, then one completion call when motion stops.
 */
package com.dorrinix.gestureimage;

public interface FlingAnimationListener {

    void onMove(float offsetX, float offsetY);

    void onComplete();
}
