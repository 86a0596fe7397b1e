/*
 * Exposes script-callable methods that pass file refresh, file opening and stream-to-path
 * conversion to a FileScan instance, and GPS checks to GpsUtil. Refresh and open each run on a
 * fresh thread and build a ResourcesConfig from that call's options. Conversion on versions above
 * Q may show a dialog that opens the system folder picker with request code 1. onActivityResult
 * then saves and persists the grant and resumes conversion through the stored uzModuleContext and
 * mediaScanner. So jsmethod_streamToAbsolutePath must run before any picker result arrives.
 */
package com.dorrobex.moduleFileScan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.dorrobex.moduleFileScan.config.ResourcesConfig;
import com.dorrobex.moduleFileScan.utils.DocumentsUtils;
import com.dorrobex.moduleFileScan.utils.FileScan;
import com.dorrobex.moduleFileScan.utils.GpsUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each jsmethod_ method is one call from script. The file scans read their options on their own
 * thread; the conversion calls replace the shared mediaScanner and uzModuleContext fields.
 */
public class APIFileScan extends UZModule {
    /**
     * Set by both conversion calls and read later by errorCallback, onActivityResult, startForRoot
     * and showAlertDialog; a newer call replaces it, so a pending picker result answers the most
     * recent caller.
     */
    UZModuleContext uzModuleContext;

    private ResourcesConfig resourcesConfig;
    /**
     * Assigned only in jsmethod_streamToAbsolutePath and read again in onActivityResult to resume
     * conversion after the picker.
     */
    private FileScan mediaScanner;
    /**
     * Created on the first GPS call and kept, so it holds the context of that first call.
     */
    private GpsUtil gpsUtil;
    private String fileName;
    ProgressDialog progressDialog;

    public APIFileScan(UZWebView webView) {
        super(webView);
    }

    /**
     * 刷新媒体文件
     *
     * @param moduleContext
     */
    public void jsmethod_refreshFile(final UZModuleContext moduleContext) {
        // Each call starts its own thread; any failure is only logged, and this method sends no
        // callback of its own to script.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // These locals shadow the fields of the same names, so refresh leaves the
                    // shared fields unchanged.
                    ResourcesConfig resourcesConfig = new ResourcesConfig(moduleContext, getWidgetInfo());
                    FileScan mediaScanner = FileScan.getInstance(moduleContext.getContext());
                    mediaScanner.refreshFile(resourcesConfig);
                } catch (Exception e) {
                    Log.w("fileScan", e.getMessage());
                }
            }
        }).start();


    }

    /**
     * 打开文件
     * @param moduleContext
     */
    public void jsmethod_openFileScan(final UZModuleContext moduleContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // As in refresh, the locals shadow the fields, and a failure is only logged.
                    ResourcesConfig resourcesConfig = new ResourcesConfig(moduleContext, getWidgetInfo());
                    FileScan mediaScanner = FileScan.getInstance(moduleContext.getContext());
                    mediaScanner.openFileScan(resourcesConfig);
                } catch (Exception e) {
                    Log.w("fileScan", e.getMessage());
                }
            }
        }).start();


    }

    /**
     * 流转绝对路径
     *
     * @param moduleContext
     */
    public void jsmethod_streamToAbsolutePath1(final UZModuleContext moduleContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject ret = new JSONObject();
                try {
                    uzModuleContext = moduleContext;
                    List
                           streamPath = moduleContext.optArray("streamPath");

                    // Answers status false with a message when streamPath is absent or JSON null.
                    if (moduleContext.isNull("streamPath")) {
                        ret.put("status", false);
                        ret.put("msg", "请传入文件路径");
                        moduleContext.success(ret);
                    }
                } catch (JSONException e) {
                    Log.w("fileScan", e.getMessage());
                }
            }
        }).start();


    }

    /**
     * 流转绝对路径
     *
     * @param moduleContext
     */
    public void jsmethod_streamToAbsolutePath(final UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            uzModuleContext = moduleContext;
            // The list is read before the null check, and the early return keeps a null list from
            // reaching FileScan.
            List streamPath = moduleContext.optArray("streamPath");
            if (moduleContext.isNull("streamPath")) {
                ret.put("status", false);
                ret.put("msg", "请传入文件路径");
                moduleContext.success(ret);
                return;
            }
            // Kept in the field rather than a local so that onActivityResult can reuse it after
            // the picker closes.
            mediaScanner = FileScan.getInstance(moduleContext.getContext());
            System.out.println(Build.VERSION.SDK_INT);
            System.out.println(Build.VERSION_CODES.KITKAT);
            // Q is API 29, so the document-tree route applies from API 30; older versions use
            // streamToAbsolutePath directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // Percent-encoded tree URI of Android/data on the primary volume; the same literal
                // goes to saveTreeUri and to the picker's initial location.
                String path = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
                // When the check returns false conversion runs at once; when it returns true a
                // dialog is shown and conversion continues only in onActivityResult.
                if (!DocumentsUtils.checkWritableRootPath(moduleContext.getContext(), path)) {
                    mediaScanner.toAbsolutePath(moduleContext, streamPath);
                } else {
                    showAlertDialog();
                }
            } else {
                mediaScanner.streamToAbsolutePath(moduleContext, streamPath);
            }
        } catch (Exception e) {
            // Any failure is also answered to script as an error through errorCallback.
            Log.w("fileScan", e.getMessage());
            errorCallback(e.getMessage());
        }

    }

    /**
     * Answers the stored uzModuleContext, not a context passed in, so it needs a conversion call
     * to have run first.
     */
    private void errorCallback(String msg) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", false);
            ret.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzModuleContext.error(ret);
    }

    /**
     * Only request code 1 is handled; a picker closed without a folder answers an error. Other
     * codes and null data return without calling super, and super is reached only after a
     * successful grant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read before the null check, so uzModuleContext must already be set even when no data
        // comes back.
        Context context = uzModuleContext.getContext();
        if (data == null) {
            if (requestCode == 1) {
                // org.json's put removes a key given a null value, so this answers just
                // {"status":false} with no msg.
                errorCallback(null);
            }
            return;
        }
        if (requestCode == 1) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                try {
                    // Re-read from the original call's options, since the picker result carries
                    // none of them.
                    List streamPath = uzModuleContext.optArray("streamPath");
                    String path = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
                    DocumentsUtils.saveTreeUri(uzModuleContext.getContext(), path, treeUri);
                    // The grant is persisted so that it outlasts this process.
                    // takePersistableUriPermission throws SecurityException when the result
                    // carries no persistable grant; that exception is caught and answered below.
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // Grants the app's own package read and write access to the chosen tree before
                    // asking to keep it.
                    context.grantUriPermission(context.getPackageName(), treeUri, takeFlags);
                    context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    // Resumes the conversion that was paused to show the dialog.
                    mediaScanner.toAbsolutePath(uzModuleContext, streamPath);
                    super.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCallback(e.getMessage());
                }
            }
        }
    }

    public void jsmethod_jumpGpsSetting(final UZModuleContext moduleContext) {
        // The same lazy creation as in checkGpsOpen, so whichever GPS call runs first creates the
        // instance.
        if (gpsUtil == null) {
            gpsUtil = GpsUtil.getInstance(moduleContext.getContext());
        }
        gpsUtil.jumpGpsSetting(moduleContext);
    }

    public void jsmethod_checkGpsOpen(final UZModuleContext moduleContext) {
        if (gpsUtil == null) {
            gpsUtil = GpsUtil.getInstance(moduleContext.getContext());
        }
        gpsUtil.checkGpsOpen(moduleContext);
    }

    /**
     * The requestCode passed here is what onActivityResult matches, and only 1 is handled there.
     */
    public void startForRoot(int requestCode) {
        String path = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
        Uri initUri = Uri.parse(path);
        DocumentFile documentFile = DocumentFile.fromTreeUri(uzModuleContext.getContext(), initUri);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Only with the persistable flag can the result's grant be kept by
        // takePersistableUriPermission; the prefix flag extends the grant to child documents.
        intent.setFlags(
                   Intent.FLAG_GRANT_READ_URI_PERMISSION
                           | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                           | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                           | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // EXTRA_INITIAL_URI asks the picker to open at Android/data.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentFile.getUri());
        startActivityForResult(intent, requestCode);
    }

    /**
     * The dialog has only one button, which opens the picker; closing it any other way starts no
     * picker and sends nothing back to script.
     */
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(uzModuleContext.getContext());
        builder.setTitle("温馨提示");
        builder.setMessage("应用分享文件需要data目录访问权限，在新窗口请点击底部“使用此文件夹”");
        builder.setPositiveButton("已知晓", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int requestCode = 1;
                startForRoot(requestCode);
            }
        });
        builder.create().show();
    }


}
