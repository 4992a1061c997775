/*
 * Gives the player type for podcasts; the context is never read and the answer is fixed, since no
 * setting exists.
 */
package com.lannerel.trippiered;

import android.content.Context;

/**
 * The user's podcast player settings.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Always STREAM: there is no setting for another player type.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
