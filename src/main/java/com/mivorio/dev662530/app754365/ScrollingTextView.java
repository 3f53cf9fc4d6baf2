/*
 * A TextView that always reports itself focused and passes only focus gains to its parent class.
 * Text behaviour that depends on focus, such as a marquee, therefore keeps going after focus moves
 * elsewhere.
 */
package com.mivorio.dev662530.app754365;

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

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losses are dropped so that TextView never sees focus leave.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            // Window focus losses are dropped the same way.
            super.onWindowFocusChanged(focused);
        }
    }
}
