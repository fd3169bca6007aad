package com.ixlerel.dev2092.app97370;

/** How AudioService plays a track; the PLAYER_TYPE extra carries the ordinal. */
public enum PlayerType {
    STREAM
}
