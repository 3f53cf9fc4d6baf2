/*
 * ImageView that tints its image with a color filter taken from a ColorStateList. Each constructor
 * sets SRC_IN as the mode, reads the tint attribute and applies it. drawableStateChanged applies
 * it again for stateful lists, and setTint swaps the list and mode from code.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tintMode = PorterDuff.Mode.SRC_IN;
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tintMode = PorterDuff.Mode.SRC_IN;
        initTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tint != null) {
            // Picks the color for the current drawable state; if nothing matches, 0 (fully
            // transparent) is used, which with SRC_IN hides the image.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.Styleables.TintableImageView, defStyleAttr, 0);

                // Backwards compatible color state list
                int resourceId = attributes.getResourceId(0, 0);
                // A resource id goes through AppCompatResources, which can resolve color lists
                // that use theme attributes on older platforms.
                if (resourceId != 0) {
                    tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    // With no resource id, the attribute is read directly, which may give null and
                    // leave the image untinted.
                    tint = attributes.getColorStateList(0);
                }

                attributes.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {

        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;

        // A null list removes any color filter.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists change with pressed, focused and similar states, so only they are
        // applied again.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
