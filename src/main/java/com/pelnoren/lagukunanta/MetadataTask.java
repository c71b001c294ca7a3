package com.pelnoren.lagukunanta;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups (RemoteInfoTask, AssetInfoTask, LocalInfoTask), so that one
 * field of a screen holds whichever is running. The lookup runs off the main thread and reports
 * on it; after cancel(true) it reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
