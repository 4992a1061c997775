package com.lannerel.trippiered;

import android.os.AsyncTask;

/**
 * Common type of the track info fetch tasks (StreamFetchTask, AssetFetchTask, MetadataFetchTask),
 * so a screen can hold and cancel whichever one is running. A cancelled task never calls its
 * listener: AsyncTask then runs onCancelled instead of onPostExecute.
 *
 * @param <P> the parameter passed to execute
 * @param <R> the fetched result
 */
abstract class InfoFetchTask<P, R> extends AsyncTask<P, Void, R>
{
}
