/*
 * Receives per-frame offsets from a move animation; it has no completion callback.
 */
package com.dorrinix.gestureimage;

public interface MoveAnimationListener {

    void onMove(float offsetX, float offsetY);
}
