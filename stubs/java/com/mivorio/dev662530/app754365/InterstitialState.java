package com.mivorio.dev662530.app754365;

/**
 * Part of the ad service stand-in (see AdManager): when an interstitial's caller runs its action
 * (InterstitialHelperBase.getDisplayState()).
 */
public final class InterstitialState {
    /** before the interstitial is shown */
    public static final int RUN_BEFORE_DISPLAY = 0;
    /** right after it is shown */
    public static final int RUN_AFTER_DISPLAY = 1;
    /** when it is closed */
    public static final int RUN_ON_CLOSE = 2;
    /** when it is closed or has finished, whichever comes first */
    public static final int RUN_ON_CLOSE_OR_FINISH = 3;

    private InterstitialState() {
    }
}
