package com.dorrobex.moduleFileScan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the document tree granted for a root and reads documents out of it.
 */
public class DocumentsUtils {
    /**
     * Keys are root paths, and values are tree URI strings.
     */
    private static final String PREFS = "DocumentsUtils";

    /**
     * True while no writable grant is held for the root: no tree was saved under it, or the saved
     * tree is no longer among the app's persisted write grants.
     */
    public static boolean checkWritableRootPath(Context context, String rootPath) {
        // The answer is inverted: true means a grant must still be asked for.
        String tree = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(rootPath, null);
        if (tree == null) {
            return true;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // The match is on the exact string form of the saved URI.
            if (permission.isWritePermission() && permission.getUri().toString().equals(tree)) {
                return false;
            }
        }
        return true;
    }

    public static void saveTreeUri(Context context, String rootPath, Uri uri) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // This replaces any tree saved earlier for the same root.
        editor.putString(rootPath, uri.toString());
        // The write reaches disk later, but reads through the same preferences see it at once.
        editor.apply();
    }

    /**
     * Walks down from dir one name at a time; empty segments are skipped, and a missing one gives
     * null.
     */
    public static DocumentFile getFile(DocumentFile dir, String[] segments) {
        DocumentFile file = dir;
        for (String segment : segments) {
            if (segment.isEmpty()) {
                continue;
            }
            // findFile lists the children and matches by display name, once per segment.
            file = file.findFile(segment);
            if (file == null) {
                return null;
            }
        }
        // With no non-empty segments, dir itself comes back.
        return file;
    }

    /**
     * dest is truncated or created, and its folder must already exist.
     */
    public static void writeFileByStream(Context context, DocumentFile source, File dest) throws IOException {
        // Both streams are closed, even when the copy fails part way.
        try (InputStream in = context.getContentResolver().openInputStream(source.getUri());
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
