package com.mivorio.dev662530.app754365;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ad, so each ad
 * container stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the screen's ad container; the container stays empty. */
    public static void loadBanner(Activity activity, LinearLayout container, AdTypes.AdPlacement placement) {
    }

    /** Would load a banner into the screen's ad container; the container stays empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would let the ad service know an interstitial is over; none is ever shown. */
    public static void onInterstitialFinished() {
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    public static void resume() {
    }
}
