package com.mivorio.dev872461.app1019693;

/**
 * A ShoutcastFetchTask that hands its result back with the item it was started for.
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
