package com.ixlazo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.melmevik.huddleupvt.service.AudioPlayerService;

/**
 * Fragment that takes care of controlling
 * music playback. Uses AudioPlayerService,
 * binding it to interact with it.
 */
public class AudioPlayerFragment extends Fragment {
	
	public static final String TAG = AudioPlayerFragment.class.getName();
	
	protected Context ctx;
	
	private String nextStreamUrl;
	String streamUrl;
	
	AudioPlayerService apService;
	/**
	 * Set by startPlayback and consumed in onServiceConnected, because binding completes
	 * asynchronously and play cannot be called until the service is connected.
	 */
	boolean playRequestPending = false;
	private boolean bound = false;
	private final ServiceConnection connection = new AudioServiceConnection(this);
	
	// The application context holds the binding, so it outlives the activity that this retained
	// fragment is attached to.
	private void bindService() {
		if(!bound)
			bound = ctx.getApplicationContext().bindService(new Intent(ctx, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
	}

	private void unbindService() {
		if(bound) {
			ctx.getApplicationContext().unbindService(connection);
			bound = false;
		}
		// Cleared even when not bound, so isActive reports false as soon as playback is stopped.
		apService = null;
	}
	
	public int getStreamState() {
		return getStreamState(streamUrl);
	}

	public int getStreamState(String streamUrl) {
		// 3 is reported for streams that are not active
		return isActive(streamUrl) ? apService.getState() : 3;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public boolean isActive(String streamUrl) {
		return this.streamUrl != null && this.streamUrl.equals(streamUrl) && apService != null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.ctx = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retain the fragment between configuration changes
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A retained fragment is not destroyed on configuration changes, so this runs only when
		// the fragment is really removed.
		stopPlayback();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.ctx = null;
	}
	
	public void setStreamUrl(String streamUrl) {
		// Only stages the url. It becomes the current stream at the next startPlayback, and
		// getStreamUrl keeps returning the old one until then.
		this.nextStreamUrl = streamUrl;
	}
	
	/**
	 * Starts playback of a new music stream. 
	 * If any other stream is playing it will be stopped.
	 * 
	 * @return false if streamUrl is null or empty, otherwise true.
	 */
	public boolean startPlayback() {
		
		// An empty staged url keeps the previous stream, so calling again without a new url
		// restarts the current stream.
		if(!TextUtils.isEmpty(nextStreamUrl)) {
			streamUrl = nextStreamUrl;
			nextStreamUrl = null;
		}
		
		boolean hasStreamUrl = !TextUtils.isEmpty(streamUrl);
		if(hasStreamUrl) {
			// Unbinding first resets bound, so bindService binds anew and onServiceConnected fires
			// again to deliver the pending play. If the service were still bound, no new
			// connection would come and the request would never be sent.
			stopPlayback();
			bindService();
			playRequestPending = true;
		}
		return hasStreamUrl;
	}
	
	public void stopPlayback() {
		if(apService != null)
			apService.stop();
		// Unbind the service - it is bound again on a new play request
		unbindService();
	}
}
