package com.mivorio.dev872461.app1019693;

/**
 * SKELETON
 */
public class ShoutcastFetchTask extends MetadataFetchTask<String, ShoutcastInfo> {

    /** Hears a fetch's result and, for failures, the response it got. */
    public interface PlaybackListener {
        void onTrackInfo(ShoutcastInfo info);

        void onResponse(String html, int status);
    }

    private final ShoutcastFetchTaskCallback callback;

    public ShoutcastFetchTask(ShoutcastFetchTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        return ShoutcastInfo.empty();
    }
}
