/*
 * Two static, writable fields shared across the process. They start at 2048 and change only when
 * some code assigns them.
 */
package com.mivorio.dev662530.app754365;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout records it on its
 * first draw. 2048 is the size every GPU supports.
 */
public final class TextureLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;

    private TextureLimits() {
    }
}
