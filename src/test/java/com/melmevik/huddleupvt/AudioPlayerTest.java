/*
 * Checks the seAudioPlayer interface against an AudioPlayerService built by the test and bound
 * through Robolectric's shadow application, with a small file served over HTTP as the stream.
 * Callbacks that run on the calling path are read as the web view's last loaded URL. State changes
 * can come from player threads, so those are awaited with awaitLoaded until the bus has carried
 * the expected onState call. States reach the page by name, such as STATE_PLAYING or STATE_IDLE.
 */
package com.melmevik.huddleupvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.google.common.io.Files;
import com.ixlazo.javascript.JavascriptAudioPlayer;
import com.melmevik.huddleupvt.service.AudioPlayerService;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioPlayerTest extends AppTestBase {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private JavascriptAudioPlayer player;
  private String stream;

  /** The host binds the service as Android would; the stream is served on this machine. */
  @Before public void startWithAStream() throws Exception {
    // The file only needs to exist so the server can answer served("live.aac").
    Files.write(new byte[64 * 1024], folder.newFile("live.aac"));
    serve(folder.getRoot());
    stream = served("live.aac");
    AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
    // Any bind intent for AudioPlayerService gets this instance's binder, so the interface binds
    // to the service the test created.
    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), AudioPlayerService.class),
        new ComponentName(app(), AudioPlayerService.class), service.onBind(null));
    // Registers the stream URL with ShadowMediaPlayer as 1000 ms long with no preparation delay,
    // so MediaPlayer accepts it as a data source.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(stream)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    start();
    player = (JavascriptAudioPlayer) js("seAudioPlayer");
    // From here on each state change is also sent to the page as onState with the state's name.
    player.registerStreamStateCallback("onState");
  }

  @Test public void mediaPlayerPlaysAndStops() throws Exception {
    player.setStreamUrl(stream, "urlSet", "urlError");
    player.play("playing", "noUrl");
    awaitLoaded("javascript:onState(\"STATE_PLAYING\")");
    // The play success callback is the second URL posted on the bus.
    assertEquals("javascript:playing()", loaded.get(1));

    // Asking about a URL other than the one playing answers STATE_IDLE.
    player.getStreamState("state", "http://localhost/other.aac");
    assertEquals("javascript:state(\"STATE_IDLE\")", lastUrl());
    player.stop("stopped", "stopError");
    awaitLoaded("javascript:onState(\"STATE_STOPPED\")");
  }

  @Test public void liveStreamThatEndsIsPreparedAgain() throws Exception {
    ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
      @Override public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
        // Makes each shadow player treat calls made in a wrong state as a device player would, so
        // the restart after completion is checked under those rules.
        shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
      }
    });
    player.setStreamUrl(stream, "urlSet", "urlError");
    player.play("playing", "noUrl");
    awaitLoaded("javascript:onState(\"STATE_PLAYING\")");
    loaded.clear();

    // Advances the main looper clock by 2 s, past the 1000 ms duration registered in setup, so the
    // stream completes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Completion is reported as idle first; the stream is then prepared and reported playing
    // again.
    awaitLoaded("javascript:onState(\"STATE_IDLE\")");
    awaitLoaded("javascript:onState(\"STATE_PLAYING\")");
  }

  @Test public void streamThatCannotBeSetReportsAnError() throws Exception {
    String missing = served("missing.aac");
    // Setting this URL as a data source throws IOException, so both players fail and play ends in
    // STATE_ERROR.
    ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.parse(missing)), new IOException("unreachable"));
    player.setStreamUrl(missing, "urlSet", "urlError");
    player.play("playing", "noUrl");
    awaitLoaded("javascript:onState(\"STATE_ERROR\")");
  }

  @Test public void stopBeforeTheServiceConnectsReleasesTheBinding() {
    player.setStreamUrl(stream, "urlSet", "urlError");
    player.play("playing", "noUrl");
    // No idle runs between play and stop, so stop comes before the service connection is
    // delivered; the binding must still be released.
    player.stop("stopped", "stopError");
    assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
  }

  @Test public void aacDecoderPlaysWhenEnabled() throws Exception {
    // Changes IxlazoApp's static config for this run so play goes through the AAC decoder first.
    IxlazoApp.config.setProperty("aacEnabled", "true");
    player.setStreamUrl(stream, "urlSet", "urlError");
    player.play("playing", "noUrl");
    awaitLoaded("javascript:onState(\"STATE_PLAYING\")");
  }

  @Test public void playWithoutUrlRunsTheErrorCallback() {
    player.play("playing", "noUrl");
    // With no stream URL set, the error callback runs without any looper idling.
    assertEquals("javascript:noUrl()", lastUrl());
  }
}
