/*
 * Steps an animation one frame; FlingAnimation returns true while still moving.
 */
package com.dorrinix.gestureimage;

public interface Animation {

    boolean update(GestureImageView view, long deltaTimeInMs);

}
