package com.gardario.Music70s.radio;

/**
 * The player type the user prefers. The screens keep it from PodcastPreferences.
 */
public enum PlayerType {
    STREAM
}
