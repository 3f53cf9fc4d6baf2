/*
 * Groups the generated styleable attribute arrays in one holder, so custom views read their
 * attributes through AppResources.Styleables rather than from R directly.
 */
package com.mivorio.dev662530.app754365;

/**
 * The app's attribute arrays, read by the custom views by index.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleables {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleables() {
        }
    }
}
