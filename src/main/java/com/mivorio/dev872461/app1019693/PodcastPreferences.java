package com.mivorio.dev872461.app1019693;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
