package com.melmevik.huddleupvt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.google.common.io.Files;
import com.ixlazo.javascript.JavascriptAudioPlayer;
import com.melmevik.huddleupvt.service.AudioPlayerService;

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
    Files.write(new byte[64 * 1024], folder.newFile("live.aac"));
    serve(folder.getRoot());
    stream = served("live.aac");
    AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), AudioPlayerService.class),
        new ComponentName(app(), AudioPlayerService.class), service.onBind(null));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(stream)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    start();
    player = (JavascriptAudioPlayer) js("seAudioPlayer");
    player.registerStreamStateCallback("onState");
  }

  @Test public void mediaPlayerPlaysAndStops() throws Exception {
    player.setStreamUrl(stream, "urlSet", "urlError");
    player.play("playing", "noUrl");
    awaitLoaded("javascript:onState(\"STATE_PLAYING\")");
    assertEquals("javascript:playing()", loaded.get(1));

    player.getStreamState("state", "http://localhost/other.aac");
    assertEquals("javascript:state(\"STATE_IDLE\")", lastUrl());
    player.stop("stopped", "stopError");
    awaitLoaded("javascript:onState(\"STATE_STOPPED\")");
  }

  @Test public void aacDecoderPlaysWhenEnabled() throws Exception {
    IxlazoApp.config.setProperty("aacEnabled", "true");
    player.setStreamUrl(stream, "urlSet", "urlError");
    player.play("playing", "noUrl");
    awaitLoaded("javascript:onState(\"STATE_PLAYING\")");
  }

  @Test public void playWithoutUrlRunsTheErrorCallback() {
    player.play("playing", "noUrl");
    assertEquals("javascript:noUrl()", lastUrl());
  }
}
