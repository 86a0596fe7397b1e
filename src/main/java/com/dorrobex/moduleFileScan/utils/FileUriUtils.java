package com.dorrobex.moduleFileScan.utils;

import android.net.Uri;

/**
 * Builds document URIs inside the granted Android/data tree.
 */
public class FileUriUtils {
    private static final String ROOT = "/storage/emulated/0/";

    /**
     * "/storage/emulated/0/Android/data/a/b" gives the document "primary:Android/data/a/b" inside
     * the tree FileScan.DATA_DIR.
     */
    public static String changeToUri2(String path) {
        // replace drops every occurrence of ROOT, not just a leading one.
        String documentId = "primary:" + path.replace(ROOT, "");
        // Uri.encode escapes ":" and "/", so the id stays a single path segment.
        return FileScan.DATA_DIR + "/document/" + Uri.encode(documentId);
    }
}
