package com.ixlazo.fragment;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadTask extends AsyncTask<String, Integer, String[]> {

	public static final int PROGRESS_START = 0;
	public static final int PROGRESS_TOTAL = 100;

	/** Current progress percentage from 0 to 100 */
	public int progress = PROGRESS_START;

	private final OnCompleteCallback callback;
	final DownloadFragment fragment;

	public DownloadTask(DownloadFragment fragment, OnCompleteCallback callback) {
		super();
		this.fragment = fragment;
		this.callback = callback;
	}

	@Override
	protected String[] doInBackground(String... strings) {
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(strings[0]);
			URLConnection connection = url.openConnection();
			connection.connect();
			// this will be useful so that you can show a typical 0-100% progress bar
			int fileLength = connection.getContentLength();

			// download the file
			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(strings[1]);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress, only when the length is known
				if (fileLength > 0)
					publishProgress((int) (total * PROGRESS_TOTAL / fileLength));
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			Log.e(DownloadFragment.TAG, "Download failed for "+strings[0], e);
			// A null result marks failure for onPostExecute. A partially written file may stay at
			// the destination, but no path is recorded for it.
			strings = null;
		} finally {
			// The error path closes the streams too
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException e) {
				Log.e(DownloadFragment.TAG, e.getMessage(), e);
			}
		}
		return strings;
	}

	@Override
	protected void onPostExecute(String[] strings) {
		super.onPostExecute(strings);

		if(strings != null) {
			// Store the download path for the url
			fragment.prefs.edit().putString(strings[0], strings[1]).commit();

			// Remove itself from the downloads map after completion
			fragment.downloadsMap.remove(strings[0]);

			callback.onComplete(strings[1]);
		} else {
			// A failed download leaves the map too, and the callback gets no path
			fragment.downloadsMap.values().remove(this);
			callback.onComplete(null);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		this.progress = progress[0];
	}
}
