/*
 * Runs AAC playback for the audio service when the config property aacEnabled is true. play asks
 * the base class for audio focus, then builds a fresh decoder player and starts it asynchronously.
 * The decoder reports back through the PlayerCallback methods: a start moves the service to the
 * foreground, and a stop releases focus and foreground unless the service state is 5. Focus losses
 * record that state 5, and a later focus gain rebuilds the player from the stored url.
 */
package com.ixlazo.stream;

import android.media.AudioManager;

import com.spoledge.aacdecoder.PlayerCallback;
import com.melmevik.huddleupvt.IxlazoApp;
import com.melmevik.huddleupvt.service.AudioPlayerService;

public class AACPlayerContainer extends PlayerContainer implements PlayerCallback {

    private static final String TAG = AACPlayerContainer.class.getName();

    private AACPlayer aacPlayer;

    /**
     * Each call replaces the field with a new player with metadata turned off, and callers start
     * it right after.
     */
    private void initAACPlayer(String url) {
        aacPlayer = new AACPlayer(this);
        aacPlayer.setMetadataEnabled(false);
    }

    public AACPlayerContainer(AudioPlayerService service) {
        super(service);
    }

    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A player exists only while playing, so a gain rebuilds it only after a loss has
                // stopped and cleared it.
                if (aacPlayer == null) {
                    initAACPlayer(url);
                    aacPlayer.playAsync(url);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Both kinds of loss stop with state 5, so playerStopped keeps focus and foreground
            // and the listener can still receive a later gain.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                stop(5);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    public boolean play(String url) {
        // A missing property gives Boolean.valueOf(null), which is false, so AAC stays off unless
        // the property is set.
        boolean aacEnabled = Boolean.valueOf(IxlazoApp.config.getProperty("aacEnabled"));
        // audio focus is only requested when AAC playback is enabled
        if (aacEnabled && super.play(url)) {
            initAACPlayer(url);
            aacPlayer.playAsync(url);
            return true;
        }

        return false;
    }

    public void stop() {
        stop(0);
    }

    public void onDestroy() {
        stop();
    }

    /**
     * The state is stored before the player stops because playerStopped reads it to decide whether
     * to release focus.
     */
    public void stop(int state) {
        service.setState(state);

        if (aacPlayer != null) {
            aacPlayer.stop();
            aacPlayer = null;
        }
    }

    @Override
    public void playerStarted() {
        service.startForeground();
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
    }

    @Override
    public void playerStopped(int perf) {
        if (service.getState() != 5) {
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

    @Override
    public void playerException(Throwable throwable) {
        // Decoder errors end playback with state 4, the same state MediaPlayerContainer uses for
        // failures.
        stop(4);
    }

    @Override
    public void playerMetadata(String key, String value) {
    }
}
