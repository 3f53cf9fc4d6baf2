/*
 * Names the playlist play modes; STREAM is the only one.
 */
package com.mivorio.dev662530.app754365;

/**
 * How the screens play a playlist; stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM
}
