package com.mivorio.dev662530.app754365;

/**
 * Part of the ad service stand-in (see AdManager): the kinds of ad the screens ask for.
 */
public final class AdTypes {

    private AdTypes() {
    }

    /** Where on a screen an ad goes. */
    public enum AdPlacement {
        /** in the screen's content ad container (R.id.contentAdLayout) */
        CONTENT
    }
}
