package com.melmevik.huddleupvt.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixlazo.stream.AACPlayerContainer;
import com.ixlazo.stream.MediaPlayerContainer;
import com.ixlazo.stream.PlayerContainer;
import com.melmevik.huddleupvt.R;
import com.melmevik.huddleupvt.event.AudioStateChangedEvent;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.MainThreadBus;
import com.squareup.otto.Bus;

/**
 * Bound service that plays one audio stream. State codes: 0 stopped, 1 playing, 2 preparing,
 * 3 idle, 4 error, 5 focus lost.
 */
public class AudioPlayerService extends Service {

	private static final int NOTIFICATION_ID = 1;

	public class LocalBinder extends Binder {
		public AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final Bus bus = new MainThreadBus(BusProvider.getInstance());

	private PlayerContainer player;
	private String url;
	/**
	 * volatile because setState runs on player threads while getState is read from others.
	 */
	private volatile int state = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public int getState() {
		return state;
	}

	/**
	 * Called from the containers, also on player threads; the event reaches subscribers on the
	 * main thread.
	 */
	public void setState(int state) {
		// Stored before the post, so a subscriber that calls getState sees the new code.
		this.state = state;
		bus.post(new AudioStateChangedEvent(state));
	}

	/**
	 * Plays through the AAC decoder when it is enabled and takes the stream, else through
	 * MediaPlayer.
	 */
	public void play(String url) {
		// Any previous player is stopped and dropped first, so only one stream plays at a time.
		stop();
		this.url = url;
		// Preparing (2) is reported before either container starts. A container whose play returns
		// false is replaced, and when both refuse the state becomes error (4).
		setState(2);
		player = new AACPlayerContainer(this);
		if (!player.play(url)) {
			player = new MediaPlayerContainer(this);
			if (!player.play(url)) {
				setState(4);
			}
		}
	}

	public void stop() {
		if (player != null) {
			player.stop();
			player = null;
		}
	}

	/**
	 * Puts the service in the foreground with a notification of the playing stream.
	 */
	public void startForeground() {
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(url)
				.setOngoing(true)
				.build();
		startForeground(NOTIFICATION_ID, notification);
		// Playing (1) is reported once the notification is up.
		setState(1);
	}

	@Override
	public void onDestroy() {
		// Releases the player when the service goes away, so no stream outlives it.
		stop();
		super.onDestroy();
	}
}
