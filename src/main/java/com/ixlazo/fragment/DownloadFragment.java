/*
 * Tracks downloads by URL while the retained fragment lives. startDownload runs a DownloadTask and
 * keeps it in downloadsMap, and finished tasks store a URL-to-path entry in private shared
 * preferences. getProgress and getStatus prefer a live task and fall back to the stored path.
 * prefs is set only in onAttach, so the getters need an attached fragment.
 */
package com.ixlazo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadFragment extends Fragment {

	public static final String TAG = DownloadFragment.class.getName();
	private static final String DOWNLOAD_PREFS = "download_prefs";

	private Context ctx;
	SharedPreferences prefs;
	final Map<String, DownloadTask> downloadsMap = new HashMap<String, DownloadTask>();

	/**
	 * 
	 * @param url
	 * @return
	 * 			Download path for a resource. Empty string if it does not exist.
	 */
	public String getPath(String url) {
		String path = prefs.getString(url, "");
		// A stored path whose file is gone is dropped from the preferences, so the URL reads as
		// never downloaded.
		if(!TextUtils.isEmpty(path) && !new File(path).exists()) {
			prefs.edit().remove(url).commit();
			path = "";
		}
		return path;
	}

	public int getProgress(String url) {
		if(downloadsMap.containsKey(url)) {
			return downloadsMap.get(url).progress;
		} else {
			// Without a live task, an existing file counts as 100 percent, and no file counts as
			// 0.
			return TextUtils.isEmpty(getPath(url)) ? DownloadTask.PROGRESS_START : DownloadTask.PROGRESS_TOTAL;
		}
	}

	public AsyncTask.Status getStatus(String url) {
		if(downloadsMap.containsKey(url)) {
			return downloadsMap.get(url).getStatus();
		} else {
			// An existing file reports FINISHED; a URL never downloaded gives null rather than a
			// status.
			return TextUtils.isEmpty(getPath(url)) ? null : AsyncTask.Status.FINISHED;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.ctx = activity;

		this.prefs = ctx.getSharedPreferences(DOWNLOAD_PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retain the fragment between configuration changes
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.ctx = null;
	}

	public AsyncTask startDownload(String url, String dir, OnCompleteCallback callback) {
		if(TextUtils.isEmpty(url) || TextUtils.isEmpty(dir))
			throw new IllegalArgumentException("Download source and/or destination parameter can not be empty");
		DownloadTask task = (DownloadTask) new DownloadTask(this, callback).execute(url, dir);
		// Keyed by URL, so starting the same URL twice replaces the earlier task in the map.
		downloadsMap.put(url, task);
		return task;
	}
}
