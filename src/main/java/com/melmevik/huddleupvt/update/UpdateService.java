package com.melmevik.huddleupvt.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlazo.api.LatestVersion;
import com.ixlazo.api.IxlazoService;
import com.squareup.okhttp.OkHttpClient;
import com.melmevik.huddleupvt.IxlazoApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * {@link IntentService} subclass used to manage app updates.
 * 
 */
public class UpdateService extends IntentService {

	private static final String TAG = UpdateService.class.getName();

	/**
	 * Action that is used to check for update.
	 */
	public static final String ACTION_CHECK_FOR_UPDATE = "com.ixlazo.intent.action.CHECK_FOR_UPDATE";
	/**
	 * Action that is used to unpack bundle.
	 */
	public static final String ACTION_UNPACK = "com.ixlazo.intent.action.UNPACK";
	/**
	 * Action that is used to rewrite configuration.
	 */
	public static final String ACTION_REWRITE_CONFIGURATION_URIS = "com.ixlazo.intent.action.REWRITE_CONFIGURATION_URIS";

	/**
	 * Extra key for receiver {@link ResultReceiver} that will be used to
	 * transfer result information to.
	 */
	public static final String EXTRA_RECEIVER = "receiver";
	/**
	 * Extra key for destination path for unpacking of update or for download of
	 * the bundle.
	 */
	public static final String EXTRA_DESTINATION_PATH = "destination_path";
	/**
	 * Extra key for latest app version.
	 */
	public static final String EXTRA_RESULT_LATEST_VERSION = "latestVersion";
	/**
	 * Extra key for downloaded bundle.
	 */
	public static final String EXTRA_RESULT_BUNDLE = "bundle";
	/**
	 * Extra key for path to bundle that should be unpacked.
	 */
	public static final String EXTRA_FILE_PATH = "file_path";
	/**
	 * Extra key used to define if update needs to be deleted after unpacking.
	 */
	public static final String EXTRA_DELETE_AFTER_UNPACK = "delete_after_unpack";
	/**
	 * Extra key used to define if update needs to be named differently after
	 * unpacking. You should put name in this key.
	 */
	public static final String EXTRA_NAME_AFTER_UNPACK = "name_after_unpack";
	/**
	 * Extra key used to define what regex pattern will be used to search and
	 * replace data in configuration.json file.
	 */
	public static final String EXTRA_REGEX = "regex";
	/**
	 * Extra key used to define what strings will replace regex search pattern.
	 */
	public static final String EXTRA_REPLACEMENT = "replacement";

	/**
	 * Constant for bundle update available.
	 */
	public static final int RESULT_UPDATE_AVAILABLE = 1;
	/**
	 * Constant for bundle update not available.
	 */
	public static final int RESULT_UPDATE_NOT_AVAILABLE = 2;
	/**
	 * Constant for bundle update download error.
	 */
	public static final int RESULT_UPDATE_DOWNLOAD_ERROR = 3;
	/**
	 * Constant for success of bundle extracting.
	 */
	public static final int RESULT_UNPACK_SUCCESS = 4;
	/**
	 * Constant for error in bundle extracting.
	 */
	public static final int RESULT_UNPACK_ERROR = 5;
	/**
	 * Constant for success of configuration rewriting.
	 */
	public static final int RESULT_CONFIGURATION_REWRITE_SUCCESS = 6;
	/**
	 * Constant for error in configuration rewriting.
	 */
	public static final int RESULT_CONFIGURATION_REWRITE_ERROR = 7;

	private SharedPreferences config;

	/**
	 * One client is reused for every download this service instance performs.
	 */
	private final OkHttpClient client = new OkHttpClient();

	public UpdateService() {
		super("UpdateService");
	}

	/**
	 * Performs check for update operation and sends update to listening
	 * receiver.
	 * 
	 * @param receiver
	 *            Receiver that will be notified in case new update is
	 *            available.
	 */
	private void checkForUpdate(ResultReceiver receiver, String destinationPath) throws IOException {
		// Fetch latest version and create bundle file if version is newer than
		// previous
		LatestVersion latestVersion = getLatestVersion();

		// Either there's new bundle available
		// Or there's same bundle but screen density changed
		if (isUpdateAvailable(latestVersion) || !isScreenDensitySameAsBundled()) {
			// Download latest bundle
			File targetBundle = new File(destinationPath, URLUtil.guessFileName(latestVersion.url, null,
					"application/octet-stream"));
			// A density change alone also forces a download, even when the configuration ID is
			// unchanged. The file name comes from the URL, so a bundle with the same name
			// overwrites the earlier file.
			download(latestVersion.url, targetBundle);
			Log.d(TAG, "Bundle downloaded: " + targetBundle.exists() + " from " + latestVersion.url);

			// The path is stored before the receiver is notified, so isUpdateDownloaded already
			// sees it when RESULT_UPDATE_AVAILABLE arrives.
			writeBundlePathToPreferences(targetBundle);

			// Send downloaded bundle to receiver of result
			Bundle resultData = new Bundle();
			resultData.putSerializable(EXTRA_RESULT_LATEST_VERSION, latestVersion);
			resultData.putString(EXTRA_RESULT_BUNDLE, targetBundle.getAbsolutePath());

			receiver.send(RESULT_UPDATE_AVAILABLE, resultData);
		} else {
			receiver.send(RESULT_UPDATE_NOT_AVAILABLE, null);
		}
	}

	/**
	 * Downloads file from <code>url</code> to <code>pathToFile</code>.
	 * 
	 * @param url
	 *            URL from which the data will be downloaded.
	 * @param pathToFile
	 *            Path to location where the data is going to be downloaded.
	 * @throws IOException
	 */
	private void download(String url, File pathToFile) throws IOException {
		// Each stream is closed in its own finally block, so a failed file open or copy still
		// closes the network stream.
		InputStream inputStream = client.open(new URL(url)).getInputStream();
		try {
			OutputStream outputStream = new FileOutputStream(pathToFile);
			try {
				ByteStreams.copy(inputStream, outputStream);
			} finally {
				outputStream.close();
			}
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Determines type of bundle that should be downloaded. Full if current
	 * configuration file being used is bundled in app assets, otherwise diff
	 * bundle is downloaded.
	 * 
	 * @return Type of bundle that should be downloaded.
	 */
	private String getBundleType() {
		// With no stored path the assets configuration is assumed, so a first check asks for a
		// full bundle. A diff is only requested once configuration is served from the files dir.
		String path = config.getString(UpdateManager.CONFIGURATION_PATH,
				UpdateManager.ASSETS_CONFIGURATION_PATH);
		if (UpdateManager.ASSETS_CONFIGURATION_PATH.equals(path)) {
			return "full";
		}
		return "diff";
	}

	/**
	 * Determines exact name of current screen density using formula.
	 * 
	 * <p>
	 * <ul>
	 * <li>xxhdpi >= 3</li>
	 * <li>xhdpi >= 2 && < 3</li>
	 * <li>hdpi >= 1.5 && < 2</li>
	 * <li>mdpi >= 1 && < 1.5</li>
	 * <li>ldpi < 1</li>
	 * </ul>
	 * 
	 * @return Name of current screen density.
	 */
	private String getDensityName() {
		// Each check returns at the first lower bound reached. For example, density 2.625 gives
		// xhdpi and 0.75 gives ldpi.
		float density = getResources().getDisplayMetrics().density;
		if (density >= 3.0f) {
			return "xxhdpi";
		}
		if (density >= 2.0f) {
			return "xhdpi";
		}
		if (density >= 1.5f) {
			return "hdpi";
		}
		if (density >= 1.0f) {
			return "mdpi";
		}
		return "ldpi";
	}

	/**
	 * Fetches latest version from Ixlazo API. A trailing "/api" part is
	 * stripped off the endpoint.
	 * 
	 * @return Latest version of the bundle.
	 */
	private LatestVersion getLatestVersion() {
		// Create service for update fetching
		String ixlazoApi = IxlazoApp.config.getProperty("ixlazoApi");
		// Because endsWith holds, lastIndexOf finds the suffix itself, e.g. an endpoint ending in
		// /v1/api loses only the final /api.
		if (ixlazoApi.endsWith("/api"))
			ixlazoApi = ixlazoApi.substring(0, ixlazoApi.lastIndexOf("/api"));

		// Dates in the response use the same format string that UpdateManager uses to store
		// modificationTime.
		Gson gson = new GsonBuilder().setDateFormat(UpdateManager.DATE_FORMAT_RFC_822).create();
		GsonConverter gsonConverter = new GsonConverter(gson);
		RestAdapter restAdapter = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.BASIC)
				.setEndpoint(ixlazoApi).setConverter(gsonConverter).build();
		IxlazoService service = restAdapter.create(IxlazoService.class);

		// Fetch configuration from server
		long networkId = Long.parseLong(IxlazoApp.config.getProperty("networkId"));
		int apiVersion = Integer.parseInt(IxlazoApp.config.getProperty("apiVersion"));
		// This density is also written into the result below. UpdateManager stores it, and
		// isScreenDensitySameAsBundled later compares against it.
		String density = getDensityName();
		// -1 is sent when no bundle ID is recorded yet.
		long currentConfigurationId = config.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1);
		String bundleType = getBundleType();
		LatestVersion latestVersion = service.getLatestVersion(networkId, apiVersion, density,
				currentConfigurationId, bundleType);
		// Remember the density the bundle was requested for
		latestVersion.screenDensity = density;
		return latestVersion;
	}

	/**
	 * Checks if current screen density is same as one that was in bundle.
	 * 
	 * @return <code>true</code> if screen density is same, <code>false</code>
	 *         otherwise.
	 */
	private boolean isScreenDensitySameAsBundled() {
		// Check if density has changed in bundle
		String bundledScreenDensity = config.getString(UpdateManager.BUNDLE_SCREEN_DENSITY, "");
		String currentScreenDensity = getDensityName();

		return currentScreenDensity.equalsIgnoreCase(bundledScreenDensity);
	}

	/**
	 * Checks if passed argument has newer configuration ID than current one.
	 * 
	 * @param latestVersion
	 *            Version that will be checked for update.
	 * @return bundle is new version available or not.
	 */
	private boolean isUpdateAvailable(LatestVersion latestVersion) {
		// Check if configurationId has changed from current one
		long configurationId = config.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1);
		// Only a strictly larger ID counts. With no stored ID (-1), any ID of 0 or more is newer,
		// while an equal or lower ID is not.
		if (latestVersion.configurationId > configurationId) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces regex with replacement in configuration.json file at location.
	 * 
	 * @param file
	 *            Configuration file in which regex and replacement will be
	 *            replaced.
	 * @param regex
	 *            The regular expression to which this string is to be matched.
	 * @param replacement
	 *            The string to be substituted for each match.
	 * @throws IOException
	 */
	private void rewrite(File file, String regex, String replacement) throws IOException {
		Stopwatch stopwatch = Stopwatch.createStarted();

		// Read the whole file to string
		InputStream inputStream = new FileInputStream(file);
		Reader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
		// The whole file is held in memory. replaceAll treats the regex as a pattern, and $ or \
		// in the replacement as group references and escapes.
		String fileBody = CharStreams.toString(reader);
		inputStream.close();

		// Replace previous resource path
		fileBody = fileBody.replaceAll(regex, replacement);

		// Write back to file
		InputStream is = new ByteArrayInputStream(fileBody.getBytes());
		// The file is truncated and rewritten only after the replacement has been computed in
		// memory.
		OutputStream os = new FileOutputStream(file);
		ByteStreams.copy(is, os);
		os.close();

		Log.d(TAG, "Rewriting configuration in " + stopwatch);
	}

	/**
	 * Unzips input stream to destination path.
	 * 
	 * @param inputStream
	 *            Bundle to unzip.
	 * @param destinationPath
	 *            Location at which the bundle will be unzipped.
	 * @throws IOException
	 */
	private void unpack(InputStream inputStream, String destinationPath) throws IOException {
		// Measure time spent unzipping
		Stopwatch stopwatch = Stopwatch.createStarted();

		ZipInputStream bundleStream = new ZipInputStream(new BufferedInputStream(inputStream));
		ZipEntry ze = null;
		// Canonical paths resolve .. and symbolic links, so the containment check below compares
		// real locations.
		String destinationDir = new File(destinationPath).getCanonicalPath();

		try {
			while ((ze = bundleStream.getNextEntry()) != null) {
				// Create new file
				File newFile = new File(destinationPath, ze.getName());

				// Refuse entries that would land outside the destination directory
				String newFilePath = newFile.getCanonicalPath();
				// The separator suffix stops a sibling that shares the prefix from passing, e.g.
				// files2/x is outside files. An entry such as ../x throws, ending the whole
				// unpack.
				if (!newFilePath.equals(destinationDir)
						&& !newFilePath.startsWith(destinationDir + File.separator)) {
					throw new IOException("Zip entry outside of destination: " + ze.getName());
				}

				// If file is directory create new directory
				if (ze.isDirectory()) {
					newFile.mkdirs();
				} else {
					// Else check if file's directory is created if not create it
					File dir = newFile.getParentFile();
					// Parent directories are created here because an archive may list files
					// before, or without, their directory entries.
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// Write data to file
					OutputStream output = new FileOutputStream(newFile);
					try {
						// Copying from the zip stream stops at the end of the current entry, not
						// at the end of the archive.
						ByteStreams.copy(bundleStream, output);
					} finally {
						output.close();
					}
					bundleStream.closeEntry();
				}
			}
		} finally {
			bundleStream.close();
		}
		Log.d(TAG, "Unzipping to " + destinationPath + " in " + stopwatch);
	}

	/**
	 * Updates key in shared preferences that points to update download. This key
	 * is mostly set after update download and before application init.
	 * 
	 * @param targetBundle
	 *            Bundle to point to.
	 */
	private void writeBundlePathToPreferences(File targetBundle) {
		SharedPreferences.Editor editor = config.edit();
		editor.putString(UpdateManager.BUNDLE_PATH, targetBundle.getAbsolutePath());
		editor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences are read here rather than in the constructor, since the service has no
		// usable Context until it is attached.
		this.config = getSharedPreferences("config.properties", Context.MODE_PRIVATE);
	}

	/**
	 * IntentService handles intents one at a time on a worker thread, so checks, unpacks and
	 * rewrites never run concurrently within this service.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		String action = workIntent.getAction();
		// Get ResultReceiver for communication back to the caller
		ResultReceiver receiver = workIntent.getParcelableExtra(EXTRA_RECEIVER);

		if (ACTION_CHECK_FOR_UPDATE.equals(action)) {
			try {
				String destinationPath = workIntent.getStringExtra(EXTRA_DESTINATION_PATH);
				checkForUpdate(receiver, destinationPath);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Any failure of the check, including parsing and network errors, is reported as a
				// download error.
				receiver.send(RESULT_UPDATE_DOWNLOAD_ERROR, null);
			}
		} else if (ACTION_UNPACK.equals(action)) {
			String filePath = workIntent.getStringExtra(EXTRA_FILE_PATH);
			String destinationPath = workIntent.getStringExtra(EXTRA_DESTINATION_PATH);

			// The original extras are sent back with either result, so the receiver can read
			// EXTRA_FILE_PATH to tell which archive failed.
			try {
				// Unpack data
				unpack(new FileInputStream(filePath), destinationPath);

				// Delete or rename them
				boolean deleteAfterUnpack = workIntent.getBooleanExtra(EXTRA_DELETE_AFTER_UNPACK, false);
				String nameAfterUnpack = workIntent.getStringExtra(EXTRA_NAME_AFTER_UNPACK);
				File filePathFile = new File(filePath);

				// Deletion takes precedence, and the rename happens only when deletion was not
				// requested.
				if (deleteAfterUnpack) {
					filePathFile.delete();
				} else if (!TextUtils.isEmpty(nameAfterUnpack)) {
					File newName = new File(filePathFile.getParentFile(), nameAfterUnpack);
					// A failed rename is only logged, and success is still reported.
					boolean success = filePathFile.renameTo(newName);
					Log.d(TAG,
							"File " + filePathFile + " renamed to " + newName + " with success=" + success);
				}

				// Notify of unpacking success
				receiver.send(RESULT_UNPACK_SUCCESS, workIntent.getExtras());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				// Notify of unpacking error
				receiver.send(RESULT_UNPACK_ERROR, workIntent.getExtras());
			}
		} else if (ACTION_REWRITE_CONFIGURATION_URIS.equals(action)) {
			try {
				// Rewrite app's configuration file with the given regex and
				// replacement
				File configurationFile = new File(workIntent.getStringExtra(EXTRA_FILE_PATH));
				String regex = workIntent.getStringExtra(EXTRA_REGEX);
				String replacement = workIntent.getStringExtra(EXTRA_REPLACEMENT);
				rewrite(configurationFile, regex, replacement);

				// Notify of configuration rewrite success
				receiver.send(RESULT_CONFIGURATION_REWRITE_SUCCESS, workIntent.getExtras());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				// Notify of configuration rewrite error
				receiver.send(RESULT_CONFIGURATION_REWRITE_ERROR, workIntent.getExtras());
			}
		}
	}
}
