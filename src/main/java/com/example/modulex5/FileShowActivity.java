/*
 * Reads a file path and window geometry from the launching Intent, turns this activity's window
 * into a panel of that size and position, and shows the file either as an image in MImageView or
 * through a TbsReaderView. Each outcome sets a result Intent whose "result" extra is a JSON
 * string: "ctrl" is "openFile" with "preOpen" set to "notExist" or to the reader's preOpen
 * boolean, or "ctrl" is "back" when the user presses back. The x, y, w and h extras arrive as
 * strings, are parsed as doubles and are truncated to int. onDestroy stops the reader view, if one
 * was created, and stops any X5 core download.
 */
package com.example.modulex5;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.modulex5.image.MImageView;
import com.example.modulex5.utils.ScreenUtil;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tencent X5模块实现文件预览，含图片和其他文件
 */
public class FileShowActivity extends Activity implements TbsReaderView.ReaderCallback{
    private TbsReaderView mTbsReaderView;
    //这是一个外部SD卡存放文件与缓存的根目录
    private String tbsReaderTemp = Environment.getExternalStorageDirectory() + "/TbsReaderTemp";
    RelativeLayout pdf_rl;
    MImageView mImageView;

    /**
     * setResult must run before super.onBackPressed finishes the activity, or the caller would not
     * receive the "back" result.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        JSONObject ret = new JSONObject();
        try {
            ret.put("ctrl", "back");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("result", ret.toString());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APPAplication.addActivity(FileShowActivity.this);
        Intent intent = this.getIntent();
        String filePath = intent.getStringExtra("filePath");
        String x = intent.getStringExtra("x");
        String y = intent.getStringExtra("y");
        String w = intent.getStringExtra("w");
        String h = intent.getStringExtra("h");
        boolean isImmersive = intent.getBooleanExtra("isImmersive", false);
        // A missing filePath extra makes this constructor throw NullPointerException before any
        // result is set.
        File file = new File(filePath);
        if(!file.exists()){
            Intent intentReturn = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("ctrl", "openFile");
                ret.put("preOpen", "notExist");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intentReturn.putExtra("result", ret.toString());
            setResult(Activity.RESULT_OK, intentReturn);
            // On this path no content view is set and the method returns early, so the caller only
            // sees preOpen "notExist".
            APPAplication.clearActivity();
            return;
        } else{
            WindowManager.LayoutParams attr = this.getWindow().getAttributes();
            //默认左上角开始计算x y,所以这儿需要设置成顶部对齐
            attr.gravity = Gravity.TOP;
            // "auto" keeps the window's current width; any other value is truncated, e.g. "320.7"
            // becomes 320, and a null or non-numeric string throws.
            if (!"auto".equals(w)) {
                attr.width = Double.valueOf(w).intValue();
            }

            // In immersive mode y is used as given; otherwise the ScreenUtil.getStatusHeight value
            // is added, e.g. y "100" with 72 gives 172.
            if (isImmersive) {
                attr.y = Double.valueOf(y).intValue();
            } else {
                attr.y = Double.valueOf(y).intValue() + ScreenUtil.getStatusHeight(FileShowActivity.this);
            }
            attr.x = Double.valueOf(x).intValue();
            attr.height = Double.valueOf(h).intValue();
            //FLAG_NOT_TOUCH_MODAL使窗口外的点击事件传递给后面的窗口
            attr.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            this.getWindow().setAttributes(attr);
        }
        // 检测是否有文件读写权限，没有则申请
        checkNeedPermissions();
        // The permission request is asynchronous, so the file is opened without waiting for the
        // user's answer.
        if(checkImage(filePath)){
            setContentView(R.layout.activity_show_file_image);
            mImageView = findViewById(R.id.mImageView);
            mImageView.setImageUrl(filePath);
            mImageView.setDisableTouch(false);
        }else {
            setContentView(R.layout.activity_show_file_x5);
            pdf_rl = findViewById(R.id.show_online_pdf_ll);
            mTbsReaderView = new TbsReaderView(this, this);
            // mkdir creates only the last path segment, and a failure is only logged, so the
            // reader is still opened with this temp path.
            File tbsReaderTempFile = new File(tbsReaderTemp);
            boolean mkdir;
            if (!tbsReaderTempFile.exists()) {
                Log.d("print", "准备创建/TbsReaderTemp！！");
                mkdir = tbsReaderTempFile.mkdir();
                if (!mkdir) {
                    Log.d("print", "创建/TbsReaderTemp失败！！！！！");
                }
            }
            pdf_rl.addView(mTbsReaderView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // 通过后缀名预加载x5阅读器
            boolean result = mTbsReaderView.preOpen(parseFormat(filePath), false);
            Intent intentReturn = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("ctrl", "openFile");
                ret.put("preOpen", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intentReturn.putExtra("result", ret.toString());
            // The result is set before openFile, so the caller gets the preOpen outcome even if
            // opening later fails.
            setResult(Activity.RESULT_OK, intentReturn);

            if (result) {
                Bundle bundle = new Bundle();
                //openFile，这里是本地文件的存放路径
                bundle.putString("filePath", filePath);
                bundle.putString("tempPath", tbsReaderTemp);
                mTbsReaderView.openFile(bundle);
            }else{
                APPAplication.clearActivity();
            }
        }
    }

// 获取文件后缀
    private String parseFormat(String fileName) {
        // With no dot, lastIndexOf gives -1 and the whole path is returned; a dot in a folder name
        // leaks through, e.g. "/x.dir/file" gives "dir/file".
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    @Override
    public void onCallBackAction(Integer integer, Object o, Object o1) {
        // All three arguments are ignored; the reader's callbacks are only logged.
        Log.i("触摸监听：", " ");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 关闭时释放资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTbsReaderView != null) {
            // The null check covers the image path, where no TbsReaderView is created.
            mTbsReaderView.onStop();
        }
        // The download is stopped on every destroy, whichever view was shown.
        TbsDownloader.stopDownload();
    }

    // Android 6.0以后需要动态检测权限
    private void checkNeedPermissions() {
        //读写权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested together with request code 1, even when only one is
            // missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    private boolean checkImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // In bounds-only mode nothing is allocated, and outWidth stays -1 when the file cannot be
        // decoded as an image, so any decodable bitmap counts as an image.
        return options.outWidth != -1;
    }
}
