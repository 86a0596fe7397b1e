/*
 * Prepares the X5 web kernel at application start and keeps a static list of activities. onCreate
 * registers a listener that records download and install outcomes in static fields, then starts X5
 * initialization. If the kernel fails to initialize, it resets the SDK, applies loader settings,
 * allows downloading without Wi-Fi and starts a new download. clearActivity closes a tracked
 * activity.
 */
package com.example.modulex5;

import android.app.Activity;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;
import com.uzmap.pkg.uzapp.UZApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class APPAplication extends UZApplication {
    //x5内核下载结果
    public static int x5LoadProgress = 0;
    //x5内核是否加载完毕
    public static boolean x5Load = false;
    public static String ctrl;
    public static String filePath;
    @Override
    public void onCreate() {
        super.onCreate();

        TbsListener tbsListener = new TbsListener() {
            @Override
            public void onDownloadFinish(int progress) {
                Log.d("QbSdk", "onDownloadFinish -->下载X5内核完成：" + progress);
                // Stores the code passed to onDownloadFinish; nothing here checks whether it means
                // success.
                x5LoadProgress = progress;
            }

            @Override
            public void onInstallFinish(int progress) {
                Log.d("QbSdk", "onInstallFinish -->安装X5内核进度：" + progress);
                // x5Load becomes true here only for the install-success code, or in
                // onViewInitFinished when initialization succeeds; no code here sets it back to
                // false.
                if (progress == TbsListener.ErrorCode.DOWNLOAD_INSTALL_SUCCESS) {
                    x5Load = true;
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                Log.d("QbSdk", "onDownloadProgress -->下载X5内核进度：" + progress);
            }
        };
        QbSdk.setTbsListener(tbsListener);

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isInited) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功
                Log.d("app", " onViewInitFinished is " + isInited);
                if (!isInited) {
                    //加载失败则重置并重新开始下载
                    QbSdk.reset(getApplicationContext());

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("use_speedy_classloader", true);
                    map.put("use_dexloader_service", true);
                    QbSdk.initTbsSettings(map);

                    QbSdk.setDownloadWithoutWifi(true);

                    TbsDownloader.startDownload(getApplicationContext());
                }else {
                    x5Load = true;
                }
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
//x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);


    }
    // Activity管理
    private static List<Activity> lists = new ArrayList<Activity>();
    /**
     * Activities stay in the static list until clearActivity empties it; no code here removes a
     * single entry.
     */
    public static void addActivity(Activity act) {
        lists.add(act);
    }
    /**
     * Finishes only the first listed activity, empties the whole list and returns that activity's
     * class name. With an empty list the loop does not run and "" is returned. Because the method
     * returns straight after clear, the loop body runs at most once.
     */
    public static String clearActivity() {
        if (lists != null) {
            for (Activity act : lists) {
                act.finish();
                lists.clear();
                return act.getClass().getName();
            }
        }
        return "";
    }
}
