/*
 * Application that, in the app's main process, keeps itself as the singleton and starts QbSdk's X5
 * web core setup, logging download, install and progress events. When the core reports it is
 * ready, a flag is set and the callback goes on to a listener registered through
 * setTbsInitListener.
 */
package com.daldador.fbitv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.util.List;

public class TApp extends Application {

    /**
     * Stays null in other processes, because onCreate returns before assigning it there.
     */
    private static TApp mInstance;
    private Activity topActivity;

    public static TApp getInstance() {
        return mInstance;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public void setTopActivity(Activity topActivity) {
        this.topActivity = topActivity;
    }

    private QbSdk.PreInitCallback tbsInitListener;
    private boolean tbsInited = false;

    public void setTbsInitListener(QbSdk.PreInitCallback tbsInitListener) {
        this.tbsInitListener = tbsInitListener;
    }

    public boolean isTbsInited() {
        return tbsInited;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 只在主进程中初始化
        int pid = -1;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = am.getRunningAppProcesses();
        if (appProcessInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo info : appProcessInfoList) {
                if (info.processName.equals("com.daldador.fbitv")) {
                    pid = info.pid;
                    break;
                }
            }
        }
        if (pid > 0 && pid != android.os.Process.myPid()) {
            return;
        }
        mInstance = this;
        try {
            // onViewInitFinished is left empty, so only core completion is acted on; exceptions
            // during setup are caught and ignored, leaving tbsInited false.
            QbSdk.PreInitCallback cb =  new QbSdk.PreInitCallback(){
                @Override
                public void onCoreInitFinished() {
                    Log.d("0912"," onCoreInitFinished");
                    // Set before forwarding, so code that registers its listener too late can
                    // still read isTbsInited.
                    tbsInited = true;
                    if(tbsInitListener != null)
                        tbsInitListener.onCoreInitFinished();
                }

                @Override
                public void onViewInitFinished(boolean arg0) {
                    //x5内核初始化完成的回调
                }
            };
            QbSdk.setTbsListener(new TbsListener() {
                @Override
                public void onDownloadFinish(int i) {
                    Log.d("0912","onDownloadFinish");
                }

                @Override
                public void onInstallFinish(int i) {
                    Log.d("0912","onInstallFinish");
                }

                @Override
                public void onDownloadProgress(int progress) {
                    Log.d("0912","onDownloadProgress:"+progress);
                }
            });
            //x5内核初始化接口
            QbSdk.initX5Environment(getApplicationContext(), cb);
        }catch (Exception ex){

        }
    }
}
