/*
 * Stand-in for the host's storage documents provider, behind Android's system folder picker,
 * neither of which exists under Robolectric (whose content resolver cannot reach a
 * DocumentsProvider). It serves the files of one local folder through the tree and document URIs
 * of DocumentsContract: a tree's document id is that folder's path and each child's id is the
 * child's path. It lists a tree's children with id, display name and MIME type and opens a
 * document inside the tree for reading; nothing more.
 */
package org.rennobex.tlc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "org.rennobex.tlc.test.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor rows = new MatrixCursor(projection);
        File[] children = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        if (children != null) {
            for (File child : children) {
                MatrixCursor.RowBuilder row = rows.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, child.getPath());
                row.add(Document.COLUMN_DISPLAY_NAME, child.getName());
                row.add(Document.COLUMN_MIME_TYPE,
                        child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
        }
        return rows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File document = new File(DocumentsContract.getDocumentId(uri));
        if (!new File(DocumentsContract.getTreeDocumentId(uri)).equals(document.getParentFile())) {
            throw new FileNotFoundException(uri + " is outside its tree");
        }
        return ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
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
