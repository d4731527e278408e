package com.melmevik.huddleupvt;

import java.io.File;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host here, with the API server stand-in serving the
 * bundles folder (-Dbundles=FOLDER, target/bundles by default), and prints what the web view
 * loaded. Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

  @Test public void launch() throws Exception {
    // Created if missing, so the server has a folder to serve before any bundle exists.
    File bundles = new File(System.getProperty("bundles", "target/bundles"));
    bundles.mkdirs();
    serve(bundles);
    registerMarket();
    start();
    // Runs the UpdateService work that the start queued, so a newer bundle in the folder is
    // fetched and unpacked.
    runStartedServices();

    System.out.println("Web view loaded: " + lastUrl());
    for (String name : INTERFACES) {
      System.out.println("JavaScript interface " + name + ": " + js(name).getClass().getName());
    }
  }
}
