/*
 * Holds the single constant STREAM; no other player type exists.
 */
package com.lannerel.trippiered;

/**
 * How the audio player gets its tracks. Only streaming is built in.
 */
public enum PlayerType
{
    STREAM
}
