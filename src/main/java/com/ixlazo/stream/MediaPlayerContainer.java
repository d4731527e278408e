/*
 * Streams a URL with Android's MediaPlayer for the audio service, acting as both the player's
 * event listener and the audio focus listener. play gets focus from the base class, then builds a
 * player with its source set and prepares it asynchronously. onPrepared starts playback and moves
 * the service to the foreground. Focus changes pause, lower the volume, restore it, or stop with
 * state 5, which keeps focus. A dead media server or a finished stream is prepared again, while
 * other errors stop with state 4.
 */
package com.ixlazo.stream;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.melmevik.huddleupvt.service.AudioPlayerService;

import java.io.IOException;

public class MediaPlayerContainer extends PlayerContainer implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = MediaPlayerContainer.class.getName();

    private MediaPlayer mediaPlayer;

    /**
     * Any earlier player is released and state 3 recorded first, so only one MediaPlayer is held.
     * The partial wake lock keeps the CPU running while the screen is off. Returns true only when
     * the data source was set.
     */
    private boolean initMediaPlayer(String url) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            service.setState(3);
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // A bad source is logged and stops playback with state 4; callers prepare only a player
        // whose source is set.
        try {
            mediaPlayer.setDataSource(service, Uri.parse(url));
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        stop(4);
        return false;
    }

    public MediaPlayerContainer(AudioPlayerService service) {
        super(service);
    }

    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // With no player, as after a full loss, a new one is prepared. A paused player, as
                // after a transient loss, resumes through onPrepared, which also restores volume
                // and foreground. A playing player only gets full volume back after ducking.
                if (mediaPlayer == null) {
                    if (initMediaPlayer(url)) {
                        mediaPlayer.prepareAsync();
                    }
                } else if(!mediaPlayer.isPlaying()) {
                    onPrepared(mediaPlayer);
                } else {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The player is paused rather than released, so the gain branch can resume it
                // without preparing again.
                service.setState(5);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // The player is released, but state 5 makes stop keep focus and foreground.
                stop(5);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Volume drops to 0.3 of full while ducking, and the gain branch sets it back to
                // 1.0.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    /**
     * Returns false if focus was refused or the source failed. True means only that preparation
     * started, because sound begins in onPrepared.
     */
    public boolean play(String url) {
        if(!super.play(url)) {
            return false;
        }
        if (!initMediaPlayer(url)) {
            return false;
        }
        mediaPlayer.prepareAsync();
        return true;
    }

    public void stop() {
        stop(0);
    }

    public void stop(int state) {
        // The state is written first, and the field is cleared so the focus handler rebuilds the
        // player. Only state 5 keeps focus and foreground.
        service.setState(state);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(state != 5) {
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

    public void onDestroy() {
        stop();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Log.e(TAG, "Error while streaming " + this.url + " (what["+what+"], extra["+extra+"])");

        if (service.getState() == 2) {
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
        }

        // Both branches then release this reset player: initMediaPlayer before building a new one,
        // or stop(4).
        mediaPlayer.reset();

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED - try to play stream again");
                // The retry leaves state 3 from initMediaPlayer and then sets 2 while preparing.
                // If the source fails, initMediaPlayer has already stopped with state 4.
                if (initMediaPlayer(url)) {
                    mediaPlayer.prepareAsync();
                    service.setState(2);
                }
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                stop(4);
                break;
        }

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "Received info for stream " + this.url + " (what["+what+"], extra["+extra+"])");
        // Info events are only logged, and returning false reports them as not handled.
        return false;
    }

    /**
     * This is also called directly from the focus gain branch to resume a paused player, which is
     * why it uses the field rather than mp.
     */
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        mediaPlayer.setVolume(1.0f, 1.0f);
        service.startForeground();
    }

    public void onCompletion(MediaPlayer mp) {

        // State 2 means a retry is still preparing, so a completion at that point is taken as a
        // failed item and stops with state 0.
        if (service.getState() == 2) {
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
            stop();
        } else {
            Log.i(TAG, "Stream " + url + "completed - try to play stream again");
            // A stream that ends is stopped and prepared again to resume a live feed.
            mediaPlayer.stop();
            mediaPlayer.prepareAsync();
            service.setState(2);
        }
    }
}
