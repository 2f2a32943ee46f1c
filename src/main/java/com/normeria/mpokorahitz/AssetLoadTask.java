/*
 * Reads an asset's tags with MediaMetadataRetriever on a background thread, using the descriptor's
 * start offset and length, and hands the resulting TrackInfo to the callback on the main thread in
 * onPostExecute; a RuntimeException while reading hands over null instead.
 */
package com.normeria.mpokorahitz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset off the main thread and hands them to a {@link TrackInfoCallback}.
 */
public class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

	private final TrackInfoCallback callback;

	public AssetLoadTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read, so execute must be given at least one.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The task releases the retriever and closes the descriptor whether or not reading
			// succeeded, so the caller gives the descriptor up.
			try {
				retriever.release();
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
