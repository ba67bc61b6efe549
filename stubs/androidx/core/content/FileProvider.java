/*
 * Stand-in for androidx.core's FileProvider (androidx is not served here): it gives files under
 * the app's cache directory content:// URIs, refuses any other file, and serves them read-only.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves only cache-directory files, read-only, under a fixed "cache" segment; androidx reads its
 * roots from XML paths.
 */
public class FileProvider extends ContentProvider {
	public static Uri getUriForFile(Context context, String authority, File file) {
		try {
			String root = context.getCacheDir().getCanonicalPath() + File.separator;
			String path = file.getCanonicalPath();
			if (!path.startsWith(root)) {
				throw new IllegalArgumentException("Failed to find configured root that contains " + path);
			}
			return new Uri.Builder().scheme("content").authority(authority).appendPath("cache").appendEncodedPath(Uri.encode(path.substring(root.length()), "/")).build();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!"r".equals(mode)) {
			throw new SecurityException("Read-only provider");
		}
		File root = getContext().getCacheDir();
		File file = new File(root, uri.getPath().replaceFirst("^/cache/", ""));
		if (getUriForFile(getContext(), uri.getAuthority(), file).equals(uri) && file.isFile()) {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Unknown extensions give null here; androidx gives application/octet-stream.
		return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// androidx returns a cursor of name and size.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// androidx deletes the file instead.
		throw new UnsupportedOperationException("No external deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}
}
