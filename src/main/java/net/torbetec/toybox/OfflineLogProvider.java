/*
 * A read-only content provider that serves files from two cache subdirectories through URIs under
 * the package name plus ".forge.logs" authority. Both openFile and query resolve the URI through
 * file(), which checks the authority, path shape and file name, then confirms the canonical file
 * sits directly in the expected directory and exists. getType answers from the path shape alone,
 * and insert, update and delete always throw.
 */
package net.torbetec.toybox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Exposes exported logs, saves and cached updates through content URIs only.
// It never grants callers filesystem access to the application's private root.
public final class OfflineLogProvider extends ContentProvider {
	/**
	 * Accepts "updates/update-X.Y.Z.apk" (digits only) from cache/forge-updates, or a single
	 * segment naming a logs zip or a .forgesave from cache/forge-exports; any other shape is
	 * rejected.
	 */
	private File file(Uri uri) throws FileNotFoundException {
		try {
			if (!uri.getAuthority().equals(getContext().getPackageName() + ".forge.logs"))
				throw new IOException();
			if (uri.getPathSegments().size() == 2 &&
			    uri.getPathSegments().get(0).equals("updates")) {
				String name = uri.getLastPathSegment();
				if (!name.matches("update-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"))
					throw new IOException();
				File directory = new File(getContext().getCacheDir(),
				    "forge-updates").getCanonicalFile();
				File selected = new File(directory, name).getCanonicalFile();
				// Canonicalizing both sides and comparing parents rejects names that resolve
				// outside the directory, for example through a symlink; isFile rejects missing
				// entries and directories.
				if (!selected.getParentFile().equals(directory) || !selected.isFile())
					throw new IOException();
				return selected;
			}
			// Any other URI must name a single log archive or save export.
			if (uri.getPathSegments().size() != 1) throw new IOException();
			String name = uri.getLastPathSegment();
			if (!name.matches("saoub-forge-logs-[a-zA-Z0-9._-]+\\.zip") &&
			    !name.matches("SAOUBFORGE_[A-Za-z0-9._-]+\\.forgesave"))
				throw new IOException();
			File directory = new File(getContext().getCacheDir(),
			    "forge-exports").getCanonicalFile();
			File selected = new File(directory, name).getCanonicalFile();
			if (!selected.getParentFile().equals(directory) || !selected.isFile())
				throw new IOException();
			return selected;
		} catch (Exception ignored) {
			throw new FileNotFoundException("Unknown log export");
		}
	}

	@Override public int delete(Uri uri, String where, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override public String getType(Uri uri) {
		// Only the path shape is inspected, so this returns a type even for URIs that file() would
		// reject.
		return uri.getPathSegments().size() == 2 &&
		    uri.getPathSegments().get(0).equals("updates") ?
		    "application/vnd.android.package-archive" : "application/zip";
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override public boolean onCreate() { return true; }

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode)
	    throws FileNotFoundException {
		// Only the exact mode "r" is accepted; "rw", "w" and other strings fail before any lookup.
		if (!mode.equals("r")) throw new FileNotFoundException("Read only");
		return ParcelFileDescriptor.open(file(uri),
		    ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override public Cursor query(Uri uri, String[] columns, String where,
	    String[] args, String sort) {
		try {
			// A null projection defaults to display name and size.
			File selected = file(uri); if (columns == null)
				columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
			// The cursor always holds exactly one row; requested columns other than the two known
			// ones are left null.
			MatrixCursor result = new MatrixCursor(columns); Object[] row = new Object[columns.length]; for (int i = 0; i < columns.length; ++i) {
				if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = selected.getName();
				else if (columns[i].equals(OpenableColumns.SIZE)) row[i] = selected.length();
			} result.addRow(row); return result;
		} catch (Exception ignored) { return null; }
	}

	@Override public int update(Uri uri, ContentValues values, String where,
	    String[] args) { throw new UnsupportedOperationException(); }
}
