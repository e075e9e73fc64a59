/*
 * Answers DocumentsContract-style requests from files under the static root. query returns one row
 * for the document itself, or one row per entry when the URI asks for children, with child ids
 * formed by appending the name to the parent id; openFile opens the file read-only. Tests set root
 * and register the provider under AUTHORITY before the activity resolves any URI. The insert,
 * update and delete methods change nothing.
 */
package com.siemens.semv.doc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

/**
 * Test stand-in for the system's picker and storage provider: it serves files that the test made
 * itself under {@link #root}, by document URIs (open file) and tree URIs (open folder). Document ids
 * are paths below the root.
 */
public class TestFilesProvider extends ContentProvider {
	static final String AUTHORITY = "com.siemens.semv.test.files";
	/**
	 * Static, so a test can set it before Robolectric creates the provider, and every instance
	 * reads the same folder.
	 */
	static File root;

	static Uri documentUri(String id) {
		return DocumentsContract.buildDocumentUri(AUTHORITY, id);
	}

	static Uri treeUri(String id) {
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = DocumentsContract.getDocumentId(uri);
		// Without a projection the id, display name and MIME type columns are returned; with one,
		// the named row.add calls skip any column the projection lacks.
		String[] columns = projection != null ? projection : new String[] { Document.COLUMN_DOCUMENT_ID,
				Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE };
		MatrixCursor cursor = new MatrixCursor(columns);
		File file = new File(root, id);
		// A children query is recognised by its path suffix; for the tree id folder, the children
		// get ids such as folder/z_bent.sev, folder/sub and folder/readme.txt.
		boolean children = uri.getPath().endsWith("/children");
		for (File f : children ? file.listFiles() : new File[] { file }) {
			MatrixCursor.RowBuilder row = cursor.newRow();
			row.add(Document.COLUMN_DOCUMENT_ID, children ? id + "/" + f.getName() : id);
			row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
			// Directories get the DocumentsContract directory type, so a caller can tell them
			// apart and query their children; everything else gets a generic binary type.
			row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		try {
			return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)),
					ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (java.io.FileNotFoundException e) {
			// A missing file yields null instead of an exception.
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
