/*
 * Callbacks reporting scale, position and touch coordinates of a gesture image view.
 */
package com.dorrinix.gestureimage;

public interface GestureImageViewListener {

    void onScale(float scaleFactor);

    void onPosition(float x, float y);

    void onTouch(float x, float y);
}
