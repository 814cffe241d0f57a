/*
 * LinearLayout that paints a drawable over the window inset strips, drawn after its children. It
 * reads insetForeground from the ScrimInsetsFrameLayout styleable, so it takes the same attribute
 * as that layout. fitSystemWindows records the insets, enables drawing only when a drawable is set
 * and posts a redraw; draw paints top, bottom, left and right strips. The drawable's callback
 * points at this view while attached.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Stays null without the attribute, leaving draw with nothing to paint.
     */
    private Drawable scrimDrawable;
    /**
     * Set only by fitSystemWindows; while null, draw skips the strips.
     */
    private Rect insets;
    /**
     * Reused for each strip to avoid a new Rect per frame.
     */
    private Rect scrimBounds = new Rect();
    private LinearInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Drawing stays off until fitSystemWindows decides; the TypedArray is recycled after its
     * single read.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle,
                0
        );
        if (array == null) return;
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the strips lie on top.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position pins the strips to the view's visible edges; the
            // saved count restores the canvas.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy keeps the stored insets independent of the Rect passed in.
        this.insets = new Rect(insets);
        this.setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // True consumes the insets, so children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable can then invalidate this view; the reference is dropped again on
            // detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(LinearInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    /**
     * Interface for a callback when the LinearLayout's windows insets have changed
     */
    public interface LinearInsetsCallback {

    }

}
