package com.mivorio.dev872461.app1019693;

import android.os.AsyncTask;

/**
 * A cancellable background fetch of a track's information.
 */
public abstract class MetadataFetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
