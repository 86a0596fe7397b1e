package com.dorrobex.moduleFileScan.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.zenvorio.moduleGetFile.GetFile;

/**
 * Turns a file, external-storage document or media-store URI into an absolute path.
 */
public class ContentUriUtils {
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * A document id such as "primary:Download/a.txt" names a file under the shared storage
     * folder; any other URI is resolved by its path or its _data column, else null.
     */
    public static String getFilePath(Context context, Uri uri) {
        // Only document URIs of the external-storage provider are split by id. Tree URIs without a
        // "document" segment go by path instead.
        if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority()) && uri.getPathSegments().contains("document")) {
            // The limit of 2 keeps later colons in the path: "primary:a:b" gives "a:b".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("primary".equalsIgnoreCase(split[0])) {
                String relative = split.length > 1 ? split[1] : "";
                return Environment.getExternalStorageDirectory() + "/" + relative;
            }
            // Documents on any volume other than primary give null.
            return null;
        }
        return GetFile.getRealFilePath(context, uri);
    }
}
