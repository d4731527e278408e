package com.melmevik.huddleupvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.ixlazo.fragment.DownloadFragment;
import com.ixlazo.fragment.OnCompleteCallback;
import com.ixlazo.javascript.ActivityIndicator;
import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.Appirater;
import com.ixlazo.javascript.Dialog;
import com.melmevik.huddleupvt.update.UpdateManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends AppTestBase {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test public void startLoadsTheBundledPageWithEveryInterface() throws Exception {
    start();

    assertEquals(HomeActivity.INDEX_URL, lastUrl());
    for (String name : INTERFACES) {
      assertNotNull(name, js(name));
    }
    byte[] page = ByteStreams.toByteArray(activity.getContentResolver().openInputStream(Uri.parse(HomeActivity.INDEX_URL)));
    assertTrue(new String(page, Charsets.UTF_8).contains("device://ui/hideSplashScreen"));
  }
}
