package com.melmevik.huddleupvt.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.ixlazo.api.LatestVersion;
import com.melmevik.huddleupvt.IxlazoApp;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Class responsible for management of updates. This includes checking for update
 * and downloading of updates.
 * 
 */
public class UpdateManager extends ResultReceiver {

	private static final String TAG = UpdateManager.class.getName();

	/**
	 * URL at which app's configuration file can be accessed. This URL is used
	 * when app is loading configuration app has bundled in it's assets folder.
	 */
	public static final String ASSETS_CONFIGURATION_PATH = "content://com.melmevik.huddleupvt.provider/assets/www/resources/configuration.json";

	/**
	 * URL at which app's configuration file can be accessed. This URL is used
	 * when app is loading configuration app's configuration which is in it's
	 * files folder.
	 */
	public static final String FILES_DIR_CONFIGURATION_PATH = "content://com.melmevik.huddleupvt.provider/files/resources/configuration.json";

	/**
	 * Key for value that indicates configuration file that is used for app's
	 * initialization.
	 */
	public static final String CONFIGURATION_PATH = "configuration_path";

	/**
	 * Key for value which indicates type of current screen density.
	 */
	public static final String BUNDLE_SCREEN_DENSITY = "bundle.screenDensity";

	/**
	 * Key for value which holds modification time for currently downloaded
	 * update.
	 */
	public static final String BUNDLE_MODIFICATION_TIME = "bundle.modificationTime";

	/**
	 * Key for value which holds {@link Boolean} value indicating if current
	 * update is critical or not.
	 */
	public static final String BUNDLE_CRITICAL = "bundle.critical";

	/**
	 * Key for value which holds hash for currently downloaded update.
	 */
	public static final String BUNDLE_HASH = "bundle.hash";

	/**
	 * Key for value which holds URL from which the bundle was downloaded.
	 */
	public static final String BUNDLE_URL = "bundle.url";

	/**
	 * Key for value which holds path on which update is stored for currently
	 * downloaded update.
	 */
	public static final String BUNDLE_PATH = "bundle.path";

	/**
	 * Key for value which holds ID of the bundle.
	 */
	public static final String BUNDLE_CONFIGURATION_ID = "bundle.configurationId";

	/**
	 * Standard date format.
	 */
	public static final String DATE_FORMAT_RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

	/**
	 * Formatter for parsing and formatting of time related properties.
	 */
	private static final SimpleDateFormat RFC_822 = new SimpleDateFormat(DATE_FORMAT_RFC_822, Locale.US);

	/**
	 * Name given to the bundle archive after it is unpacked.
	 */
	private static final String ARCHIVED_BUNDLE_NAME = "bundle_archive.zip";

	/**
	 * App's context.
	 */
	private final Context ctx;

	/**
	 * App's configuration file.
	 */
	private final SharedPreferences config;

	/**
	 * Path to the files dir of the app.
	 */
	private final String filesDir;

	/**
	 * Results from UpdateService arrive through this receiver, and with a non-null handler
	 * onReceiveResult runs on that handler's thread. Construction seeds preferences on first run,
	 * so IxlazoApp.config must already be loaded.
	 */
	public UpdateManager(Handler handler, Context ctx) {
		super(handler);
		this.ctx = ctx;
		this.filesDir = ctx.getFilesDir().getAbsolutePath();
		this.config = ctx.getSharedPreferences("config.properties", Context.MODE_PRIVATE);

		copyBundlePropertiesToPreferences();
	}

	/**
	 * Copies bundle's properties to preferences if they haven't been copied
	 * before.
	 */
	private void copyBundlePropertiesToPreferences() {
		// If shared preferences are not initialized yet
		if (!config.contains(BUNDLE_CONFIGURATION_ID)) {
			// Runs only while no configuration ID is stored. updateBundlePreferences writes one,
			// so later starts skip this. The bundled ID must parse as a long, or construction
			// throws.
			LatestVersion version = new LatestVersion();
			version.configurationId = Long.parseLong(IxlazoApp.config.getProperty(BUNDLE_CONFIGURATION_ID));
			version.url = IxlazoApp.config.getProperty(BUNDLE_URL);
			version.hash = IxlazoApp.config.getProperty(BUNDLE_HASH);
			version.critical = Boolean.valueOf(IxlazoApp.config.getProperty(BUNDLE_CRITICAL));
			version.screenDensity = IxlazoApp.config.getProperty(BUNDLE_SCREEN_DENSITY);
			try {
				// A parse failure is only logged, and modificationTime is then not set here.
				version.modificationTime = RFC_822.parse(IxlazoApp.config.getProperty(BUNDLE_MODIFICATION_TIME));
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			updateBundlePreferences(version);
		}
	}

	/**
	 * Updates shared preferences with passed argument {@link LatestVersion}.
	 * 
	 * @param latestVersion
	 *            Version to use when updating shared preferences.
	 */
	private void updateBundlePreferences(LatestVersion latestVersion) {
		SharedPreferences.Editor editor = config.edit();
		editor.putLong(BUNDLE_CONFIGURATION_ID, latestVersion.configurationId);
		editor.putString(BUNDLE_URL, latestVersion.url);
		editor.putString(BUNDLE_HASH, latestVersion.hash);
		editor.putBoolean(BUNDLE_CRITICAL, latestVersion.critical);
		editor.putString(BUNDLE_SCREEN_DENSITY, latestVersion.screenDensity);
		// Formatting errors are logged and skipped so the remaining values are still committed
		// below.
		try {
			editor.putString(BUNDLE_MODIFICATION_TIME, RFC_822.format(latestVersion.modificationTime));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		editor.commit();
	}

	/**
	 * Restarts application with passed arguments as configuration path.
	 * 
	 * @param configurationPath
	 *            Path to configuration.json that will be use on application
	 *            restart.
	 */
	private void restartAppWith(String configurationPath) {
		// Change configuration
		SharedPreferences.Editor editor = config.edit();
		// The path is committed before the reload event is posted, so the reload reads the new
		// path.
		editor.putString(UpdateManager.CONFIGURATION_PATH, configurationPath);
		editor.commit();

		// Restart app
		BusProvider
				.getInstance()
				.post(new WebViewLoadEvent("content://com.melmevik.huddleupvt.provider/assets/www/index.html"));
	}

	/**
	 * Rewrites configuration URIs.
	 */
	private void rewriteConfigurationUris() {
		// Rewrite assets urls within resources folder in app's files dir
		Intent intent = new Intent(ctx, UpdateService.class);
		intent.setAction(UpdateService.ACTION_REWRITE_CONFIGURATION_URIS);
		intent.putExtra(UpdateService.EXTRA_FILE_PATH, new File(filesDir, "/resources/configuration.json")
				.getAbsolutePath());
		// The leading quote limits matches to JSON strings that start with resources/. For
		// example, "resources/a.png" becomes the same path under the files/resources provider URI.
		intent.putExtra(UpdateService.EXTRA_REGEX, "\"resources/");
		intent.putExtra(UpdateService.EXTRA_REPLACEMENT,
				"\"content://com.melmevik.huddleupvt.provider/files/resources/");
		intent.putExtra(UpdateService.EXTRA_RECEIVER, this);
		ctx.startService(intent);
	}

	/**
	 * Checks for latest version.
	 */
	public void checkForUpdate() {
		Intent intent = new Intent(ctx, UpdateService.class);
		intent.setAction(UpdateService.ACTION_CHECK_FOR_UPDATE);
		intent.putExtra(UpdateService.EXTRA_DESTINATION_PATH, filesDir);
		intent.putExtra(UpdateService.EXTRA_RECEIVER, this);
		ctx.startService(intent);
	}

	/**
	 * Returns downloaded update.
	 * 
	 * @return Downloaded update.
	 */
	public File getUpdate() {
		String path = config.getString(UpdateManager.BUNDLE_PATH, "");
		return new File(path);
	}

	/**
	 * Checks if update has been downloaded or not.
	 * 
	 * @return <code>true</code> if update has been downloaded and
	 *         <code>false</code> otherwise.
	 */
	public boolean isUpdateDownloaded() {
		// After a successful unpack the archive is renamed, so the stored path no longer exists
		// and this returns false until the next download.
		return getUpdate().exists();
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		// Results chain from unpack success to URI rewrite to restart. Update availability only
		// records the new version and leaves unpacking to the caller.
		if (resultCode == UpdateService.RESULT_UPDATE_AVAILABLE) {
			LatestVersion latestVersion = (LatestVersion) resultData
					.getSerializable(UpdateService.EXTRA_RESULT_LATEST_VERSION);

			// Binary is downloaded by service, update sharedPreferences with
			// latest info for bundle
			updateBundlePreferences(latestVersion);
		} else if (resultCode == UpdateService.RESULT_UNPACK_SUCCESS) {
			// Bundle is unpacked, rewrite URIs in app's configuration
			rewriteConfigurationUris();
		} else if (resultCode == UpdateService.RESULT_UNPACK_ERROR) {
			String filePath = resultData.getString(UpdateService.EXTRA_FILE_PATH);
			// unpackUpdate renames an archive to this name only after it unpacked successfully, so
			// this is the last archive known to unpack.
			File archive = new File(filesDir, ARCHIVED_BUNDLE_NAME);
			// If the failed file isn't the previously unpacked archive and that
			// archive exists
			if (!archive.getAbsolutePath().equals(filePath) && archive.exists()) {
				// Try to unpack previously unpacked bundle
				unpackUpdate(archive);
			} else {
				// Reached when the retry archive itself failed or does not exist. Restarting from
				// assets here keeps the same archive from being retried endlessly.
				restartAppWith(UpdateManager.ASSETS_CONFIGURATION_PATH);
			}
		} else if (resultCode == UpdateService.RESULT_CONFIGURATION_REWRITE_SUCCESS) {
			// Rewriting of URIs is successful, restart application with new
			// configuration
			restartAppWith(UpdateManager.FILES_DIR_CONFIGURATION_PATH);
		} else if (resultCode == UpdateService.RESULT_CONFIGURATION_REWRITE_ERROR) {
			// Rewriting failed, start app from assets
			restartAppWith(UpdateManager.ASSETS_CONFIGURATION_PATH);
		}
	}

	/**
	 * Unpacks downloaded update.
	 * 
	 * @param archive
	 *            Location of update archive.
	 */
	public void unpackUpdate(File archive) {
		Intent intent = new Intent(ctx, UpdateService.class);
		intent.setAction(UpdateService.ACTION_UNPACK);
		intent.putExtra(UpdateService.EXTRA_FILE_PATH, archive.getAbsolutePath());
		intent.putExtra(UpdateService.EXTRA_DESTINATION_PATH, filesDir);
		// Renaming after a successful unpack keeps this archive as the fallback retried when a
		// later unpack fails.
		intent.putExtra(UpdateService.EXTRA_NAME_AFTER_UNPACK, ARCHIVED_BUNDLE_NAME);
		intent.putExtra(UpdateService.EXTRA_RECEIVER, this);
		ctx.startService(intent);

	}
}
