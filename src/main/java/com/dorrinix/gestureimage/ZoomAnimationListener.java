/*
 * Receives each zoom step's scale and focus point, then completion.
 */
package com.dorrinix.gestureimage;

public interface ZoomAnimationListener {

    void onZoom(float scale, float focusX, float focusY);

    void onComplete();
}
