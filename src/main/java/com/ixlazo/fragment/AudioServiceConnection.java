/*
 * Hands the bound AudioPlayerService to AudioPlayerFragment and clears it when the service
 * disconnects, so the fragment's apService is non-null only while connected.
 */
package com.ixlazo.fragment;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.melmevik.huddleupvt.service.AudioPlayerService;

class AudioServiceConnection implements ServiceConnection {

	final AudioPlayerFragment fragment;

	AudioServiceConnection(AudioPlayerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		fragment.apService = ((AudioPlayerService.LocalBinder) binder).getService();

		// The pending flag is cleared before playing, so a later reconnect does not restart
		// playback.
		if(fragment.playRequestPending) {
			fragment.playRequestPending = false;
			if(!TextUtils.isEmpty(fragment.streamUrl))
				fragment.apService.play(fragment.streamUrl);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		fragment.apService = null;
	}
}
