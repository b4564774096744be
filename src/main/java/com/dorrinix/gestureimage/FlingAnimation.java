/*
 * Decelerating fling: each update turns velocity in units per second into the frame's offset and
 * reports it to the listener. It then decays velocity by a constant factor until both axes fall to
 * the threshold.
 */
package com.dorrinix.gestureimage;

public class FlingAnimation implements Animation {

    private float velocityX;
    private float velocityY;

    private float factor;
    private float threshold;
    
    private FlingAnimationListener listener;

    public FlingAnimation() {
    	
        this.factor = 0.95f;
        this.threshold = 10.0f;
    }

    @Override
    public boolean update(GestureImageView view, long deltaTimeInMs) {
        float delta = (float) deltaTimeInMs / 1000;

        float offsetX = velocityX * delta;
        float offsetY = velocityY * delta;

        velocityX *= factor;
        velocityY *= factor;

        // Example: velocityX 1000 over a 16 ms frame gives offset 16, then becomes 950; stopping
        // needs both axes at or below 10.
        boolean running = Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold;

        if (listener != null) {
        	
            listener.onMove(offsetX, offsetY);
            
            // onComplete fires once, on the final frame, after its last move.
            if (!running) {
            	
                listener.onComplete();
            }
        }

        return running;
    }

    public void setVelocityX(float velocityX) {
    	
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
    	
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
    	
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
    	
        this.listener = listener;
    }
}
