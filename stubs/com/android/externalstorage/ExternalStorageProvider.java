// Stand-in for the external-storage documents provider that Android supplies (authority
// com.android.externalstorage.documents) and Robolectric lacks: each document is a file under the
// shared-storage folder, with the id "primary:" + its path below that folder. It answers the
// document URIs that DocumentFile uses: a document, its children, and opening it; a document
// asked for through a tree must lie under that tree.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PRIMARY = "primary:";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String documentId = documentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File file = toFile(documentId);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addRow(cursor, childId(documentId) + child.getName(), child);
                }
            }
        } else if (file.exists()) {
            addRow(cursor, documentId, file);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(toFile(documentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Returns null, unlike Android's documents provider, which gives the document's MIME type.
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

    /** The document a URI names; through a tree, only one that lies under the tree's root. */
    private static String documentId(Uri uri) {
        String documentId = DocumentsContract.getDocumentId(uri);
        if (DocumentsContract.isTreeUri(uri)) {
            String treeId = DocumentsContract.getTreeDocumentId(uri);
            if (!documentId.equals(treeId) && !documentId.startsWith(childId(treeId))) {
                throw new SecurityException("Document " + documentId + " is not a descendant of " + treeId);
            }
        }
        return documentId;
    }

    private static String childId(String parentId) {
        return parentId.endsWith(":") ? parentId : parentId + "/";
    }

    private static File toFile(String documentId) {
        if (!documentId.startsWith(PRIMARY)) {
            throw new IllegalArgumentException("No such root: " + documentId);
        }
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(PRIMARY.length()));
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        // Every file is typed application/octet-stream here, whereas Android's provider derives
        // the type from the file extension.
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, file.length());
    }
}
