/*
 * A read-only content provider that maps a URI's first path segment to a source. "assets" streams
 * the named asset through a pipe, and "files" opens the file in the app's files dir read-only. Any
 * other segment, or a URI with fewer than two segments, is not found. getType guesses the MIME
 * type from the URL's extension. Queries return null and every write throws.
 */
package com.melmevik.huddleupvt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Serves content://com.melmevik.huddleupvt.provider/assets/... from the app's assets and
 * /files/... from its files dir, so the web app loads from either.
 */
public class LocalContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// For index.html, the extension html gives text/html; an extension the map does not know
		// yields null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2) {
			throw new FileNotFoundException(uri.toString());
		}
		// The first segment picks the source and the rest form the relative path:
		// /assets/www/index.html gives source assets and path www/index.html.
		String path = TextUtils.join("/", segments.subList(1, segments.size()));
		if ("files".equals(segments.get(0))) {
			return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), path),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}
		if (!"assets".equals(segments.get(0))) {
			throw new FileNotFoundException(uri.toString());
		}
		try {
			// openPipeHelper returns the read end of a pipe and runs the writer on a background
			// thread to copy the asset into it.
			InputStream asset = getContext().getAssets().open(path);
			return openPipeHelper(uri, getType(uri), null, asset, new PipeDataWriter<InputStream>() {
				@Override
				public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts,
						InputStream asset) {
					try {
						// AutoCloseOutputStream closes the pipe's write end on close, which the
						// reader sees as end of file.
						OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(output);
						ByteStreams.copy(asset, out);
						asset.close();
						out.close();
					} catch (IOException e) {
						Log.e("LocalContentProvider", "Cannot serve " + uri, e);
					}
				}
			});
		} catch (IOException e) {
			// A missing asset is reported as FileNotFoundException, the type that openFile
			// declares.
			throw new FileNotFoundException(uri.toString());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No rows are offered; content is read only through openFile.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read only");
	}
}
