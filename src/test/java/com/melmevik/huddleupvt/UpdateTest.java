/*
 * Checks bundle updates: the served folder holds archives named by number, start() begins the
 * update check, and runStartedServices runs the UpdateService intents started so far. A newer
 * archive is downloaded on one start and unpacked on the next, after which the configuration and
 * the page's configuration path point into the files directory. An archive that is not a zip sends
 * the app back to the assets. The update state is read from the config.properties shared
 * preferences.
 */
package com.melmevik.huddleupvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.ixlazo.javascript.AndroidDevice;
import com.melmevik.huddleupvt.update.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest extends AppTestBase {

  @Rule public TemporaryFolder bundles = new TemporaryFolder();

  /**
   * The shared preferences where the update code keeps the bundle id, bundle path and
   * configuration path.
   */
  private SharedPreferences config() {
    return app().getSharedPreferences("config.properties", Context.MODE_PRIVATE);
  }

  private String configurationPath() {
    return ((AndroidDevice) js("seDevice")).getConfigurationPath();
  }

  /**
   * Enough empty image entries that a stream left open per entry would show in the open file
   * count.
   */
  private static final int ENTRIES = 50;

  private static int openFiles() {
    // Counts the process's open file descriptors through the Linux /proc file system.
    return new File("/proc/self/fd").list().length;
  }

  private void startAndRunServices() throws Exception {
    start();
    runStartedServices();
  }

  @Test public void newerBundleIsDownloadedThenUnpackedAndLoaded() throws Exception {
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundles.newFile("7.zip")));
    zip.putNextEntry(new ZipEntry("resources/configuration.json"));
    zip.write("{\"stylesheet\":\"resources/style.css\"}".getBytes(Charsets.UTF_8));
    zip.putNextEntry(new ZipEntry("index.html"));
    zip.write("<html></html>".getBytes(Charsets.UTF_8));
    for (int i = 0; i < ENTRIES; i++) {
      zip.putNextEntry(new ZipEntry("images/" + i + ".png"));
    }
    zip.close();
    serve(bundles.getRoot());

    startAndRunServices();
    // The archive's number becomes the bundle id: 7 for 7.zip.
    assertEquals(7, config().getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1));
    assertTrue(new File(config().getString(UpdateManager.BUNDLE_PATH, "")).exists());

    // Counted before the start that unpacks the archive; fewer than ENTRIES new descriptors
    // afterwards means the entries' streams were closed.
    int open = openFiles();
    startAndRunServices();
    assertTrue("unpacking left files open", openFiles() - open < ENTRIES);
    assertEquals("{\"stylesheet\":\"content://com.melmevik.huddleupvt.provider/files/resources/style.css\"}",
        Files.asCharSource(new File(activity.getFilesDir(), "resources/configuration.json"), Charsets.UTF_8).read());
    assertEquals(HomeActivity.INDEX_URL, lastUrl());
    // loaded keeps URLs from both starts, and the first is still the index URL.
    assertEquals(HomeActivity.INDEX_URL, loaded.get(0));
    assertEquals(UpdateManager.FILES_DIR_CONFIGURATION_PATH, configurationPath());
  }

  @Test public void archiveThatIsNotAZipSendsTheAppBackToTheAssets() throws Exception {
    Files.write("not a zip".getBytes(Charsets.UTF_8), bundles.newFile("8.zip"));
    serve(bundles.getRoot());
    // Starts as if a bundle had been unpacked before, with the configuration path in the files
    // directory.
    config().edit().putString(UpdateManager.CONFIGURATION_PATH, UpdateManager.FILES_DIR_CONFIGURATION_PATH).commit();

    startAndRunServices();
    // Two starts, as in the download test: one fetches the archive, the next tries to unpack it.
    startAndRunServices();
    assertEquals(HomeActivity.INDEX_URL, loaded.get(0));
    assertEquals(UpdateManager.ASSETS_CONFIGURATION_PATH, configurationPath());
  }

  @Test public void nothingNewerDownloadsNothing() throws Exception {
    // 1.zip is not newer than the bundled page, so nothing is downloaded and BUNDLE_PATH stays
    // unset.
    Files.write("bundled".getBytes(Charsets.UTF_8), bundles.newFile("1.zip"));
    serve(bundles.getRoot());

    startAndRunServices();
    assertFalse(config().contains(UpdateManager.BUNDLE_PATH));
  }
}
