/*
 * TextView that reports itself focused at all times, so behaviour TextView ties to focus, such as
 * marquee scrolling, keeps running. Focus and window-focus changes reach TextView only when focus
 * is gained.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losing focus is not passed on, so TextView never acts on a focus loss.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are dropped in the same way.
        if(focused)
            super.onWindowFocusChanged(focused);
    }

}
