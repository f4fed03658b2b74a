/*
 * Turns a content or document Uri into a file system path, choosing the method by API level in
 * getPath. Below API 19 it queries the Uri's _data column through a ContentResolver or a
 * CursorLoader. From 19 on, getRealPathFromURI_API19 splits the document id into a type and an id
 * and resolves them through the Downloads provider, the media store tables, the external storage
 * directory or an environment variable. getDataColumn is the shared lookup of _data from the first
 * row. A path that cannot be found comes back as null or an empty string, depending on the route.
 */
package com.sollalor.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

public class RealPathUtil {
	private static final String TAG = "RealPathUtil";
	/**
	 * DocumentsContract exists from API 19 and CursorLoader from API 11, which sets the two
	 * cut-offs.
	 */
	public static String getPath(final Context context, final Uri uri) {
		if (Build.VERSION.SDK_INT < 11) {
			return getRealPathFromURI_BelowAPI11(context, uri);
		}

		if (Build.VERSION.SDK_INT < 19) {
			return getRealPathFromURI_API11to18(context, uri);
		}

		return getRealPathFromURI_API19(context, uri);
	}

	/**
	 * getPath calls this only on API 19 and above, which is why the NewApi lint warning is
	 * suppressed.
	 */
	@SuppressLint("NewApi")
	public static String getRealPathFromURI_API19(final Context context,
			final Uri uri) {
		// A Uri that is not a document Uri returns its path part as it is, except a media store
		// Uri, which is looked up through its _data column.
		if (DocumentsContract.isDocumentUri(context, uri) == false) {
			if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
				return getDataColumn(context, uri, null, null);
			}
			return uri.getPath();
		}

		String filePath = "";
		// The code handles two id forms: a number for Downloads, and "type:id" for everything
		// else.
		final String wholeID = DocumentsContract.getDocumentId(uri);
		Log.d(TAG, "wholeID = " + wholeID);

		// A Downloads id is parsed as a long and appended to the public downloads Uri; a
		// non-numeric id throws in Long.valueOf, and the catch returns the Uri's path instead.
		if (isDownloadsDocument(uri)) {
			try {
				final Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"),
						Long.valueOf(wholeID));

				return getDataColumn(context, contentUri, null, null);
			} catch (final Exception e) {
				return uri.getPath();
			}
		}

		// Split at colon, use second item in the array
		String id = "";
		String type = "";

		// An id without a colon cannot be split, so the scheme decides: content Uris are looked up
		// through _data, file Uris give their path, and any other scheme gives an empty string.
		if (wholeID.split(":").length

		< 2) {
			if ("content"
					.equalsIgnoreCase(uri

					.getScheme())) {
				return getDataColumn(context, uri, null, null);
			}
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				return uri.getPath();
			}

			return "";
		}

		// Example: "image:42" gives type "image" and id "42", and "primary:DCIM/a.jpg" gives type
		// "primary" and id "DCIM/a.jpg"; text after a second colon is dropped.
		type = wholeID.split(":")[0];
		Log.d(TAG, "  type = " + type);

		id = wholeID.split(":")[1];
		Log.d(TAG, "  id = " + id);

		// Matches the row whose _ID equals id, which is passed as a bound argument.
		final String sel = MediaStore.Images.Media._ID + "=?";

		final String[] column = { MediaStore.Images.Media.DATA };

		Cursor cursor = null;
		Uri contentUri = null;
		// The types image, video and audio pick the matching external media table and go on to the
		// query; every other type returns a path here without querying.
		if ("image".equals(type)) {
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if ("video".equals(type)) {
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else if ("audio".equals(type)) {
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else {
			// Example: "primary:DCIM/a.jpg" becomes the external storage directory followed by
			// "/DCIM/a.jpg".
			if ("primary".equalsIgnoreCase(type)) {
				return Environment.getExternalStorageDirectory() + "/"
						+ id;
			} else {
				// Other volumes take their root from an environment variable, chosen by whether
				// primary external storage is removable; if the variable is unset, an empty string
				// is returned.
				String storageDefinition = "";
				if (Environment.isExternalStorageRemovable()) {
					storageDefinition = "EXTERNAL_STORAGE";
				} else {
					storageDefinition = "SECONDARY_STORAGE";
				}
				final String storageRoot = System.getenv(storageDefinition);
				if (storageRoot == null) {
					return "";
				}
				return storageRoot + "/" + id;
			}
		}
		// contentUri is non-null here, because every branch that leaves it null has already
		// returned.
		cursor = context.getContentResolver().query(contentUri, column,
				sel,
				new String[] { id },
				null);

		if (cursor != null) {
			final int columnIndex = cursor.getColumnIndex(column[0]);
			Log.d(TAG, "  columnIndex = " + columnIndex);

			// When no row matches, filePath stays an empty string.
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			} else {
				Log.w(TAG, "unable to moveToFirst");
				Log.d(TAG, "  " + uri.getPath());
				Log.d(TAG, "    Scheme: " + uri.getScheme());
			}
			cursor.close();
		} else {
			Log.w(TAG, "cursor == null");
		}

		return filePath;
	}

	public static boolean isExternalStorageDocument(final Uri uri) {
		return "com.android.externalstorage.documents".equals(uri
				.getAuthority());
	}

	public static boolean isDownloadsDocument(final Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri
				.getAuthority());
	}

	public static boolean isMediaDocument(final Uri uri) {
		return "com.android.providers.media.documents".equals(uri
				.getAuthority());
	}

	/**
	 * Returns _data from the first row, or null when the query gives no cursor or no rows. The
	 * finally block closes the cursor even if getColumnIndexOrThrow throws.
	 */
	public static String getDataColumn(final Context context, final Uri uri,
			final String selection, final String[] selectionArgs) {

		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };

		try {
			cursor = context.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	public static String getRealPathFromURI_API11to18(final Context context,
			final Uri uri) {
		final String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;

		final CursorLoader cursorLoader = new CursorLoader(context, uri, proj,
				null, null,
				null);
		// Calling loadInBackground directly runs the query on the calling thread.
		final Cursor cursor = cursorLoader.loadInBackground();

		if (cursor != null) {
			final int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// result stays null when the query returns no rows.
			if (cursor.moveToFirst()) {
				result = cursor.getString(column_index);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Same _data lookup as the API 11 to 18 path, but through the ContentResolver directly.
	 */
	public static String getRealPathFromURI_BelowAPI11(final Context context,
			final Uri contentUri) {
		final String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;

		final Cursor cursor = context.getContentResolver().query(contentUri,
				proj, null, null, null);
		if (cursor != null) {
			final int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				result = cursor.getString(column_index);
			}
			cursor.close();
		}
		return result;
	}
}
