/*
 * RelativeLayout copy of the scrim layouts: the system-window inset bands at its edges are covered
 * with a drawable taken from ScrimInsetsFrameLayout's styleable. Construction loads the drawable
 * and turns own drawing off. fitSystemWindows keeps a copy of the insets, turns drawing on if
 * there is a drawable, and posts a redraw. draw paints the children first and then the top,
 * bottom, left and right bands. Attach and detach set and clear the drawable's callback.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable insetDrawable;
    private Rect insets;

    private Rect bounds = new Rect();
    private OnInsetsCallback insetsCallback;

    //<editor-fold desc="Constructors">

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    //</editor-fold>

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads the same styleable the frame and linear variants use; index 0 is the scrim
        // drawable.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleables.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray != null) {
            insetDrawable = typedArray.getDrawable(0);
            typedArray.recycle();

            // Stays off until fitSystemWindows runs, since there are no bands before insets exist.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Both the insets and a drawable are needed; the side bands stop at the top and bottom
        // bands, e.g. height 1000, top 50, bottom 100 gives y 50 to 900.
        if (insets != null && insetDrawable != null) {
            int state = canvas.save();
            // Undoes the scroll so the bands stay pinned to what is on screen.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            insetDrawable.setBounds(bounds);
            insetDrawable.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            insetDrawable.setBounds(bounds);
            insetDrawable.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            insetDrawable.setBounds(bounds);
            insetDrawable.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetDrawable.setBounds(bounds);
            insetDrawable.draw(canvas);

            // Puts the canvas back to the state saved before the translate.
            canvas.restoreToCount(state);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own Rect so changes to the caller's object don't move the bands.
        this.insets = new Rect(insets);
        // Drawing is needed only when a drawable exists.
        setWillNotDraw(insetDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Reports the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetDrawable != null) {
            // The view becomes the drawable's callback, so the drawable's redraw requests reach
            // it.
            insetDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetDrawable != null) {
            insetDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {

    }

}
