package com.caltavik.kalimosodo;

import android.os.AsyncTask;

/**
 * The track info lookups a screen holds while dialog 3 shows and cancels with cancel(true). The
 * result reaches the listener in onPostExecute, on the main thread, which AsyncTask skips once the
 * task is cancelled, so a cancelled task reports nothing.
 */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
