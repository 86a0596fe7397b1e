/*
 * Answers module calls that are handed a UZModuleContext. It asks the media scanner to index a
 * path, walks a folder for files of chosen types and returns them newest first, and turns content
 * URIs into file paths with name, type and size. Files under Android/data are first copied into
 * the app's external cache through DocumentFile, and the copy is what gets reported. Each public
 * call stores its module context in the shared uzModuleContext field and answers once, through
 * success or error, with a JSON object. Per-file results sit in a "data" array.
 */
package com.dorrobex.moduleFileScan.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.dorrobex.moduleFileScan.config.ResourcesConfig;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileScan {
    private Context context;
    private UZModuleContext uzModuleContext;
    private static FileScan           mInstance;
    public static final String DATA_DIR ="content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";

    public FileScan(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared instance on the first call only. Later calls ignore their context and
     * return that first instance.
     */
    public static FileScan getInstance(Context context){
        if (mInstance == null){
            mInstance = new FileScan(context);
        }
        return mInstance;
    }

    //文件刷新
    public void refreshFile( final ResourcesConfig resourcesConfig) throws JSONException {
        uzModuleContext = resourcesConfig.uzModuleContext;
        JSONObject ret = new JSONObject();
        try{

            // scanFile returns at once and the scan runs in the background. The client callbacks
            // only log, so the success sent below means the scan was requested, not that it
            // finished. fileTypes is passed as the MIME type array for the single path.
            MediaScannerConnection.scanFile(context,
                    new String[]{resourcesConfig.path},
                    resourcesConfig.fileTypes,
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("refreshFile:", path);
                        }

                        @Override
                        public void onMediaScannerConnected() {
                            Log.i("refreshFile:", "onMediaScannerConnected");
                        }
                    });

            ret.put("status", true);
            uzModuleContext.success(ret);
        }catch (Exception e) {
            e.printStackTrace();
            // The error object carries only "msg", with no "status" key.
            ret.put("msg", e.getMessage());
            uzModuleContext.error(ret);
        }

    }

    //查询文件（按创建时间倒序）
    public void openFileScan(final ResourcesConfig resourcesConfig) throws JSONException {
        uzModuleContext = resourcesConfig.uzModuleContext;
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);

            List<Object> fileList = new ArrayList<>();
            // Fills fileList in place with one JSONObject per matching file, recursing into
            // sub-folders only when isScanChild is true. A path that does not exist leaves the
            // list empty, and the call still reports success.
            getAllFiles(
                    fileList,
                    resourcesConfig.path,
                    resourcesConfig.fileTypes,
                    resourcesConfig.isScanChild);
            Collections.sort(fileList, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    int compare = 0;
                    JSONObject t1 = (JSONObject) o1;
                    JSONObject t2 = (JSONObject) o2;
                    try {
                        // Comparing t2 to t1 puts the larger value first. createTime is stored as
                        // a number but read back as a string, so entries compare as text. For
                        // example, "2000" sorts ahead of "1000", which gives the expected order
                        // for values with the same number of digits. If either read throws,
                        // compare stays 0 and the pair is treated as equal.
                        compare = t2.getString("createTime").compareTo(t1.getString("createTime"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return compare;
                }
            });
            ret.putOpt("data", new JSONArray(fileList));
            uzModuleContext.success(ret);
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("msg", e.getMessage());
            uzModuleContext.error(ret);
        }
    }

    //从公共源转换get(:url)文件绝对路径
    public void streamToAbsolutePath1(UZModuleContext moduleContext, Uri uri) throws JSONException {
        uzModuleContext = moduleContext;
        JSONObject ret = new JSONObject();
        try{
            JSONArray pathList = new JSONArray();

            JSONObject data = new JSONObject();
            // A null result leaves data as an empty object with no "isTrans" key. It is still
            // added, so the answer always holds exactly one entry.
            String filePath = ContentUriUtils.getFilePath(moduleContext.getContext(), uri);
            if(filePath != null){
                File file = new File(filePath);
                if(file.exists()){
                    String suffix = suffixOf(file.getName());
                    data.put("name", file.getName());
                    data.put("path", filePath);
                    data.put("fileType", suffix);
                    data.put("fileSize", file.length());
                    data.put("isTrans", true);
                }else{
                    data.put("isTrans", false);
                }
            }
            pathList.put(data);
            ret.put("data", pathList);
            ret.put("status",true);
            uzModuleContext.success(ret, true);
        } catch (Exception e) {
            ret.put("status", false);
            ret.put("msg", e.getMessage());
            uzModuleContext.error(ret);
            e.printStackTrace();
        }
    }

    public void getFile(UZModuleContext moduleContext, Uri uri) {
        DocumentFile pickedDir = DocumentFile.fromTreeUri(uzModuleContext.getContext(), uri);
        pickedDir.isFile();
        pickedDir.exists();

        DocumentFile[] files = pickedDir.listFiles();
        for (DocumentFile file :files
        ) {
            String name = file.getName();
        }
    }

    /**
     * Each input URI adds exactly one entry to the result, in input order. A URI that resolves to
     * no path adds an empty object.
     */
    public void toAbsolutePath(UZModuleContext moduleContext, List<String> filePaths) throws Exception {
        uzModuleContext = moduleContext;
        JSONObject ret = new JSONObject();
        try{
            JSONArray pathList = new JSONArray();
            for (int i = 0; i < filePaths.size(); i++) {
                JSONObject data = new JSONObject();
                String filePath = ContentUriUtils.getFilePath(moduleContext.getContext(), Uri.parse(filePaths.get(i)));
                if(filePath != null) {
                    if(filePath.contains("/storage/emulated/0/Android/data")) {
                        //Android/data/目录下的文件不可直接访问，需先通过DocumentFile复制到应用缓存目录
                        String[] separatedS = filePath.split("/");
                        String fileName = separatedS[separatedS.length - 1];
                        String parentPath = filePath.replace("/" + fileName,"");
                        parentPath =FileUriUtils.changeToUri2(parentPath);

                        DocumentFile pickedDir = DocumentFile.fromTreeUri(uzModuleContext.getContext(), Uri.parse(parentPath));
                        // If the tree does not exist, the entry is marked "isTrans" false and
                        // nothing is copied.
                        if (pickedDir.exists()) {
                            // findFile only looks at direct children by name. When it finds
                            // nothing, DocumentsUtils.getFile is given the path segments below
                            // Android/data. For the example above, these are "", "pkg" and
                            // "f.txt", with an empty first segment because the remainder starts
                            // with "/".
                            DocumentFile file = pickedDir.findFile(fileName);
                            if(file == null){
                                file = DocumentsUtils.getFile(pickedDir,
                                        filePath.replace("/storage/emulated/0/Android/data","").split("/"));
                            }
                            // The cache copy keeps the file's folders under Android/data, so two
                            // inputs with the same name from different folders stay apart.
                            File caPath = new File(uzModuleContext.getContext().getExternalCacheDir().getAbsolutePath(),
                                    filePath.replace("/storage/emulated/0/Android/data", ""));
                            // The folders that mirror the source path must exist before the stream
                            // copy writes into them.
                            caPath.getParentFile().mkdirs();
                            DocumentsUtils.writeFileByStream(uzModuleContext.getContext(), file, caPath);
                            String suffix = suffixOf(fileName);
                            data.put("name", fileName);
                            // The reported path and size come from the cache copy, not from the
                            // original under Android/data.
                            data.put("path", caPath.getPath());
                            data.put("fileType", suffix);
                            data.put("fileSize", caPath.length());
                            data.put("isTrans", true);
                        }else{
                            //无权返回
                            data.put("isTrans", false);
                        }

                    }else {
                        File file = new File(filePath);
                        if(file.exists()){
                            String suffix = suffixOf(file.getName());
                            data.put("name", file.getName());
                            data.put("path", filePath);
                            data.put("fileType", suffix);
                            data.put("fileSize", file.length());
                            data.put("isTrans", true);
                        }else{
                            data.put("isTrans", false);
                        }
                    }
                }
                pathList.put(data);
            }
            ret.put("data", pathList);
            ret.put("status",true);
            uzModuleContext.success(ret, true);
        } catch (Exception e) {
            ret.put("status", false);
            ret.put("msg", e.getMessage());
            uzModuleContext.error(ret);
            e.printStackTrace();
        }
    }

    /**
     * Same per-URI output as toAbsolutePath, but without the Android/data copy step. A path there
     * is reported only if File can see it directly.
     */
    public void streamToAbsolutePath(UZModuleContext moduleContext, List<String> filePaths) throws JSONException {
        uzModuleContext = moduleContext;
        JSONObject ret = new JSONObject();
        try{
            JSONArray pathList = new JSONArray();
            for (int i = 0; i < filePaths.size(); i++) {
                JSONObject data = new JSONObject();
                String filePath = ContentUriUtils.getFilePath(moduleContext.getContext(), Uri.parse(filePaths.get(i)));
                if(filePath != null) {
                    File file = new File(filePath);
                    if(file.exists()){
                        String suffix = suffixOf(file.getName());
                        data.put("name", file.getName());
                        data.put("path", filePath);
                        data.put("fileType", suffix);
                        data.put("fileSize", file.length());
                        data.put("isTrans", true);
                    }else{
                        data.put("isTrans", false);
                    }
                }
                pathList.put(data);
            }
            ret.put("data", pathList);
            ret.put("status",true);
            uzModuleContext.success(ret, true);
        } catch (Exception e) {
            ret.put("status", false);
            ret.put("msg", e.getMessage());
            uzModuleContext.error(ret);
            e.printStackTrace();
        }
    }




    // The type with its dot, lowercased; a name with no dot has an empty type.
    private static String suffixOf(String fileName) {
        // For example, "Photo.JPG" gives ".jpg" and "a.tar.gz" gives ".gz".
        int index = fileName.lastIndexOf(".");
        return index < 0 ? "" : fileName.substring(index).toLowerCase();
    }

    private void getAllFiles(List<Object> fileAbsolutePathList, String filePath, String[] types, Boolean isScanChild ) throws Exception {
        //遍历文件夹下所有指定类型的文件
        File file = new File(filePath);
        // A missing path adds nothing and throws nothing.
        if (!file.exists()) return;
        File[] files = file.listFiles();
        // listFiles returns null when the directory cannot be read. For the folder asked for this
        // fails the scan; an unreadable sub-folder is skipped below.
        if(files == null) throw new Exception("没有权限");
        for (File value : files) {//循环取值
            if (value.isFile()) {//判断是否是文件
                String fileName = value.getName();
                // String.split drops trailing empty pieces, so "a." yields the type "a". ".bashrc"
                // splits into "" and "bashrc" and yields "bashrc". Unlike suffixOf, the stored
                // fileType has no dot and keeps its case.
                String[] separatedS = fileName.split("\\.");
                // The extension is taken without the dot and compared against types ignoring case.
                // A name with no dot uses the whole name as its type; for example, "README"
                // matches a type of "README". An empty types array accepts every file.
                String fileType = separatedS[separatedS.length - 1];
                // Starts true only for an empty types array. Otherwise, any single
                // case-insensitive match turns it true.
                boolean typeMatched = types.length == 0;
                for (String type : types) {
                    typeMatched = typeMatched || type.equalsIgnoreCase(fileType);
                }

                if (typeMatched) {
                    String fullFileName = value.getAbsolutePath();
                    try {
                        Path filePath1 = Paths.get(fullFileName);
                        // NOFOLLOW_LINKS reads the attributes of a symbolic link itself rather
                        // than those of its target.
                        BasicFileAttributeView basicview  = Files.getFileAttributeView(filePath1, BasicFileAttributeView.class,
                                LinkOption.NOFOLLOW_LINKS);
                        BasicFileAttributes attr  = basicview.readAttributes();

                        JSONObject fileInfo = new JSONObject();
                        fileInfo.put("name", fileName);
                        fileInfo.put("path", fullFileName);
                        fileInfo.put("fileType", fileType);
                        fileInfo.put("fileSize", value.length());
                        // createTime is stored in milliseconds as a number.
                        fileInfo.put("createTime", attr.creationTime().toMillis());
                        fileAbsolutePathList.add(fileInfo);
                    }catch (Exception e){
                        continue;
                    }

                }
            }else if(value.isDirectory() && isScanChild) {//判断是文件夹且也要去搜文件夹下的文件
                try {
                    this.getAllFiles(fileAbsolutePathList, value.getAbsolutePath(), types, isScanChild);//递归
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    //mediaStore查询文件夹
    //查询文件(/storage/emulated/0/Android/data不可查询)
    private JSONArray getFileListData(
            String[] fileTypes,
            String orderBy,
            String path,
            String page,
            String pageSize,
            String nameOrTitle) throws JSONException {
        // Builds one MediaStore Files query from the optional filters and returns one object per
        // row whose path has an extension.
        JSONArray data = new JSONArray();
        String[] projection = new String[]{MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE
                , MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DATE_ADDED};
        // orderBy is appended as given after DATE_ADDED, for example "ASC" or "DESC".
        String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " " + orderBy;
        String selectSql = " 1=1 ";
        //参数化查询，防止SQL注入
        List<String> selectionArgs = new ArrayList<>();
        // The path and the name or title filters match anywhere in the value, because both are
        // wrapped in "%" wildcards.
        if (path != null && !"".equals(path)) {
            selectSql += " AND "+ MediaStore.Files.FileColumns.DATA+" LIKE ?";
            selectionArgs.add("%" + path + "%");
        }

        if(nameOrTitle != null && !"".equals(nameOrTitle)){
            selectSql += " AND " + MediaStore.Files.FileColumns.TITLE + " LIKE ?";
            selectionArgs.add("%" + nameOrTitle + "%");
        }
        String accum = "";
        // Each type adds a path-ends-with pattern, and all of them are ORed inside one group. For
        // {"pdf","doc"}, the arguments are "%.pdf" and "%.doc". An empty array adds no type
        // filter.
        if(fileTypes.length != 0){
            for(int i = 0; i < fileTypes.length; i++){
                if(i != 0){
                    accum += " OR ";
                }
                accum += " "+ MediaStore.Files.FileColumns.DATA+" LIKE ?";
                selectionArgs.add("%." + fileTypes[i]);
            }
        }
        if(!accum.isEmpty()){
            selectSql+=" AND (" + accum + ")";
        }

        Log.i("fileScan->selectSql:",selectSql);

        //分页
        if(!page.isEmpty() && !pageSize.isEmpty()){
            int size = Integer.parseInt(pageSize);
            sortOrder += " limit " + size
                    + " offset " + (Integer.parseInt(page) - 1) * size;
        }

        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selectSql,
                selectionArgs.toArray(new String[0]), sortOrder);

        int idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
        int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE);
        int dateAddedIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED);
        String fileType = "";

        if(cursor != null){
            while(cursor.moveToNext()){
                String fullFileName = cursor.getString(idx);
                String fileName = cursor.getString(titleIndex);
                // DATE_ADDED holds seconds, so createTime here is a seconds string. getAllFiles
                // gives milliseconds instead.
                String dateAdded = cursor.getString(dateAddedIndex);
                //跳过没有后缀名的文件
                int index = fullFileName.lastIndexOf(".");
                if(index == -1){
                    continue;
                }
                // The type keeps its dot and is lowercased. For example, "/x/Report.PDF" gives
                // ".pdf". The reported name comes from the TITLE column, not from the file name.
                fileType = fullFileName.substring(index).toLowerCase();
                long fileSize = cursor.getLong(sizeIndex);

                JSONObject fileInfo = new JSONObject();
                fileInfo.put("name", fileName);
                fileInfo.put("path", fullFileName);
                fileInfo.put("fileType", fileType);
                fileInfo.put("fileSize", fileSize);
                fileInfo.put("createTime", dateAdded);
                data.put(fileInfo);
            }
        }

        if(!cursor.isClosed()){
            cursor.close();
        }

        return data;
    }

}
