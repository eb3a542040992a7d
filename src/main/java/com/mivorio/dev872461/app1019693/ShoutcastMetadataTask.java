package com.mivorio.dev872461.app1019693;

/**
 * SKELETON
 */
public class ShoutcastMetadataTask extends ShoutcastFetchTask {

    public interface Callback {
        void onCompletion(AudioItem item, ShoutcastInfo info);
    }

    public ShoutcastMetadataTask(final AudioItem item, final Callback callback) {
        super(new ShoutcastFetchTaskCallback() {
            @Override
            public void onFinished(ShoutcastInfo info) {
                callback.onCompletion(item, info);
            }
        });
    }
}
