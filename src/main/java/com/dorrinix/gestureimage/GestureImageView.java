/*
 * Keeps the image's placement as the ImageView's matrix, set only in reset and apply. Touches feed
 * a ScaleGestureDetector, whose scale steps call zoom, and a GestureDetector, whose scrolls call
 * move and whose flings start a FlingAnimation driven frame by frame through the animator
 * runnable. zoom and move each change a copy of the current matrix and pass it to apply, which in
 * strict mode shifts it back within the edges. reset refits the image whenever the drawable or the
 * view size changes.
 */
package com.dorrinix.gestureimage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that shows its image fitted and centred, zooms it with two fingers (within the
 * minimum and maximum scale), pans it with one and flings it through a FlingAnimation. When
 * strict, the image is not moved past its edges (and is centred where it is smaller than the
 * view). Horizontal drags go to the view while the image can still move that way, and a pinch
 * always, so a pager around it only pages from the image's edges.
 */
public class GestureImageView extends ImageView {

    private float minScale = 0.1f;
    private float maxScale = 10f;
    private boolean strict;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private Animation animation;
    private long lastFrameTime;

    /**
     * Steps the current animation about every 16 ms with the milliseconds since the previous
     * frame; a false result, or a cleared animation, ends the chain instead of reposting.
     */
    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            if (animation != null && animation.update(GestureImageView.this, now - lastFrameTime)) {
                lastFrameTime = now;
                postDelayed(this, 16);
            } else {
                animation = null;
            }
        }
    };

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The detector's distances are the finger's movement reversed, so they are negated
                // to make the image follow the finger.
                move(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                FlingAnimation flingAnimation = new FlingAnimation();
                flingAnimation.setVelocityX(velocityX);
                flingAnimation.setVelocityY(velocityY);
                flingAnimation.setListener(new FlingAnimationListener() {
                    @Override
                    public void onMove(float offsetX, float offsetY) {
                        move(offsetX, offsetY);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                animationStart(flingAnimation);
                return true;
            }
        });
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new touch stops a running fling, so the finger takes the image where it is.
            animationStop();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
            // Once a second finger lands the parent may no longer take the gesture, so a pinch
            // stays here even with the image at an edge.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getImageRect(getImageMatrix());
        if (rect == null) {
            return false;
        }
        // A negative direction asks about content to the left: true while the image's left edge is
        // off screen, otherwise whether its right edge is past the view's width.
        return direction < 0 ? rect.left < 0 : rect.right > getWidth();
    }

    private void animationStart(Animation animation) {
        this.animation = animation;
        lastFrameTime = SystemClock.uptimeMillis();
        // Removing first keeps a single chain of frames when a fling starts while another runs.
        removeCallbacks(animator);
        post(animator);
    }

    private void animationStop() {
        animation = null;
        removeCallbacks(animator);
    }

    /** Fits the image in the view (within the scale limits) and centres it. */
    private void reset() {
        Drawable drawable = getDrawable();
        // Returns until the view is laid out and the drawable has a size; onSizeChanged calls
        // again once it is.
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        // A 2000 by 1000 image in a 1080 by 1920 view scales by min(0.54, 1.92) = 0.54 to 1080 by
        // 540 and is moved down (1920 - 540) / 2 = 690.
        float scale = clampScale(Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight()));

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f, (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(matrix);
    }

    private void zoom(float factor, float focusX, float focusY) {
        Matrix matrix = new Matrix(getImageMatrix());
        float[] values = new float[9];
        matrix.getValues(values);
        // The matrix here only ever holds a uniform scale and a translation, so MSCALE_X is the
        // current scale.
        float scale = values[Matrix.MSCALE_X];

        // Brings the new scale to the clamped one: at scale 9 a factor of 1.5 with a maximum of 10
        // gives 10 / 9. Scaling about the focus keeps the point between the fingers still.
        float ratio = clampScale(scale * factor) / scale;
        matrix.postScale(ratio, ratio, focusX, focusY);
        apply(matrix);
    }

    private void move(float offsetX, float offsetY) {
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(offsetX, offsetY);
        apply(matrix);
    }

    private void apply(Matrix matrix) {
        RectF rect = getImageRect(matrix);
        if (rect == null) {
            return;
        }

        if (strict) {
            // Added after the move or zoom, so a step that would pass an edge is cut back to it in
            // the same frame.
            matrix.postTranslate(edgeOffset(rect.left, rect.right, getWidth()), edgeOffset(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /** The shift that centres a side smaller than the view or keeps a larger one over it. */
    private float edgeOffset(float start, float end, int size) {
        // In a 1000-wide view a side from -100 to 700 is moved by 200 to 100..900; one from 50 to
        // 1550 is moved by -50 to meet the left edge.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private RectF getImageRect(Matrix matrix) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }

        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the drawable's own bounds, giving where the image shows in view coordinates.
        matrix.mapRect(rect);
        return rect;
    }

    private float clampScale(float scale) {
        return Math.max(minScale, Math.min(maxScale, scale));
    }
}
