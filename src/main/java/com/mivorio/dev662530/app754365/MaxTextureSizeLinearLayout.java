/*
 * Measures the largest bitmap a hardware-accelerated canvas accepts during the layout's first draw
 * and stores it in TextureLimits for other code to read.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; turning that off lets the measuring draw happen.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Records the maximum bitmap size of a hardware-accelerated canvas on the first draw,
     * then stops further drawing of this layout.
     */
    @Override
    public void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
            && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // Turns drawing back off, so later frames skip onDraw and the limits are recorded only
        // once.
        setWillNotDraw(true);
    }
}
