/*
 * Serves cache files read-only to other apps. openFile takes the URI's path as an absolute file
 * path and opens it only when its canonical form lies inside the cache folder. getType names the
 * mime type by the file's extension. Query, insert, delete and update do nothing.
 */
package com.Ixvoza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * content://com.Ixvoza.provider/<path>: the file at that path in the app's cache folder,
 * read-only (the notification sound that GcmBroadcastReceiver writes there).
 */
public class CacheFileProvider extends ContentProvider {

	@Override
	public boolean onCreate(){
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(uri.getPath());
		boolean inCache;
		try {
			// Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
			// separator stops a sibling folder whose name begins with the cache folder's name from
			// matching. A path that can't be resolved counts as outside the cache.
			inCache = file.getCanonicalPath().startsWith(getContext().getCacheDir().getCanonicalPath() + File.separator);
		} catch (IOException e) {
			inCache = false;
		}
		if (!inCache)
			throw new FileNotFoundException(uri + " is not in the cache folder");
		// The requested mode is not consulted, and the descriptor is always read-only.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri){
		return Glb.getMimeType(uri.getPath());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values){
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs){
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
		return 0;
	}
}
