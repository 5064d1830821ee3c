/*
 * Gives the podcast screens their player choice; no setting is read, so every call returns the
 * same value.
 */
package com.caltavik.kalimosodo;

import android.content.Context;

/**
 * The player settings of the podcast screens.
 */
public class PodcastPreferences {

    /**
     * The player the screens use. There is no setting to choose another one, so this is always
     * {@link PlayerType#STREAM}.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
