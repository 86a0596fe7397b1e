/*
 * Sets up the X5 core when the application is created: it registers a listener that logs core
 * download and install progress, then starts X5 environment initialisation with a callback. If
 * that callback reports the core did not load, it resets the SDK, applies loader settings, allows
 * downloads off Wi-Fi and starts a fresh core download. The activity lifecycle hooks are empty.
 */
package com.example.modulex5;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

import java.util.HashMap;

/**
 *全局tencent x5内核初始化类
 */
public class X5Delegate extends ApplicationDelegate {

    @Override
    public void onApplicationCreate(final Context context, AppInfo appInfo) {
        Log.i("apicloud", "app onApplicationCreate");
        //设置 tbs listener
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
                Log.d("QbSdk", "onDownloadFinish -->" + "下载X5内核完成：" + i);
            }

            @Override
            public void onInstallFinish(int i) {
                Log.d("QbSdk", "onInstallFinish -->" + "安装X5内核进度：" + i);
                // Only the success code logs completion; any other code produces just the progress
                // line above.
                if(i == TbsListener.ErrorCode.DOWNLOAD_INSTALL_SUCCESS) {
                    Log.d("QbSdk", "onInstallFinish -->" + "安装X5内核完成");

                }
            }

            @Override
            public void onDownloadProgress(int i) {
                Log.d("QbSdk", "onDownloadProgress -->" + "下载X5内核进度：" + i); //下载进度
            }
        });

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback(){
            @Override
            public void onViewInitFinished(boolean isInited) {
                // X5内核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败
                Log.d("app", " onViewInitFinished is " + isInited);
                if(!isInited){
                    // The reset runs first, and the settings and the Wi-Fi rule are applied before
                    // startDownload, so the new download starts with them in place.
                    QbSdk.reset(context.getApplicationContext());
                    // 重新配置内核设置后重新下载X5内核
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("use_speedy_classloader", true);
                    map.put("use_dexloader_service", true);
                    QbSdk.initTbsSettings(map);
                    QbSdk.setDownloadWithoutWifi(true);  //非wifi条件下允许下载X5内核
                    TbsDownloader.startDownload(context.getApplicationContext());
                }
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(context.getApplicationContext(), cb);
    }

    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {
    }

    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {
    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {
    }

    @Override
    public boolean supportMulti() {
        return false;
    }
}
