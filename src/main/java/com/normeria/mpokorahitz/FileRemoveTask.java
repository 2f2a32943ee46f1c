package com.normeria.mpokorahitz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the
 * file was deleted.
 */
public class FileRemoveTask extends AsyncTask<String, Void, Boolean> {

	public interface RemoveCallback {
		void onRemoved(boolean success);
	}

	private final RemoveCallback callback;

	public FileRemoveTask(RemoveCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onRemoved(success);
	}
}
