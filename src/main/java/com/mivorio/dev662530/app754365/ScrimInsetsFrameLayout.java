/*
 * Paints a drawable over the strips that the system-window insets cover along this FrameLayout's
 * edges. initAttributes reads the drawable from the first styleable attribute and turns off the
 * view's own drawing. fitSystemWindows stores a copy of the insets, turns drawing back on when a
 * drawable exists, and schedules a redraw. draw lets the children paint first, then covers the
 * four inset bands. The drawable is tied to this view on attach and let go on detach.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable insetDrawable;
    private Rect insets;

    private Rect bounds = new Rect();
    private OnInsetsCallback insetsCallback;

    //<editor-fold desc="Constructors">

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    //</editor-fold>

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleables.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray != null) {
            insetDrawable = typedArray.getDrawable(0);
            typedArray.recycle();

            // Own drawing stays off until fitSystemWindows supplies insets, so the framework may
            // skip draw until then.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets != null && insetDrawable != null) {
            int state = canvas.save();
            // Shifting by the scroll offset keeps the bands fixed to the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            bounds.set(0, 0, width, insets.top);
            insetDrawable.setBounds(bounds);
            insetDrawable.draw(canvas);

            bounds.set(0, height - insets.bottom, width, height);
            insetDrawable.setBounds(bounds);
            insetDrawable.draw(canvas);

            // The side bands run only between the top and bottom bands, so corners are not painted
            // twice; with height 800, top 24 and bottom 48, the left band covers y 24 to 752.
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            insetDrawable.setBounds(bounds);
            insetDrawable.draw(canvas);

            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetDrawable.setBounds(bounds);
            insetDrawable.draw(canvas);

            canvas.restoreToCount(state);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy keeps later changes to the argument from altering the stored bands.
        this.insets = new Rect(insets);
        setWillNotDraw(insetDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetDrawable != null) {
            // With this view as its callback, the drawable can ask this view to redraw itself, for
            // example while it animates.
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
