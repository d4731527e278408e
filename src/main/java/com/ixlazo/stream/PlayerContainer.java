/*
 * Shared base for the stream players that holds the audio service, its AudioManager and the last
 * requested URL, and listens for audio focus changes. play stores the URL before asking for focus,
 * so focus callbacks can rebuild the stream from it. Subclasses start their own player only when
 * play returns true.
 */
package com.ixlazo.stream;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.melmevik.huddleupvt.service.AudioPlayerService;

public abstract class PlayerContainer implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = PlayerContainer.class.getName();

    protected final AudioPlayerService service;

    protected String url;

    protected final AudioManager audioManager;

    public PlayerContainer(AudioPlayerService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean play(String url) {
        this.url = url;
        // Focus is requested for the music stream with full gain. Any result other than granted
        // returns false, but the url has already been replaced.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "Could not get audio focus: " + result);
            return false;
        }
        return true;
    }

    public abstract void stop();

    public abstract void stop(int state);

    public abstract void onDestroy();
}
