/*
 * Player kinds for AudioService; only the ordinal travels between components.
 */
package com.caltavik.kalimosodo;

/**
 * How AudioService plays a track. The screens send it as the {@code extra.PLAYER_TYPE} int, which
 * is the ordinal, so {@link #STREAM} is 0.
 */
public enum PlayerType {
    STREAM
}
