/*
 * Holds the process-wide state that other classes read and write as static fields. On startup it
 * sets the API and image-host base URLs, starts the analytics agent and configures the shared
 * image loader. The static fields are plain, unsynchronized values: MiaApiService reads miaHome
 * and userSession, and MiaBaseActivity updates userSession, isAppActive and
 * lastUserTokenRefreshTimestamp.
 */
package com.obnovan.MiaAndroid.infrastructure;

import android.app.Application;

import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.UserSession;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.net.MalformedURLException;
import java.net.URL;

public class MiaApplication extends Application {
    /**
     * Starts as 'T' and is set to 'P' in onCreate.
     */
    public static char LAUNCH_MODE = 'T';
    public static URL miaHome;
    public static URL qiniuHome;
    public static LoanRequest loanRequestOnShare;
    public static UserSession userSession ;
    /**
     * Zero until the first successful token refresh, so when a session is present the first
     * interval check in MiaBaseActivity.onResume passes.
     */
    public static long lastUserTokenRefreshTimestamp;
    public static boolean isAppActive = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.getLogger().i("米啊系统启动");

        LAUNCH_MODE = 'P';

        /** 参数初始化 */
        String MIA_HOME = "https://api.example";
        String qiniu_home = "http://cdn.example";

        // Every request needs miaHome, so a malformed base URL makes the process report to the
        // analytics agent and exit.
        try {
            miaHome = new URL(MIA_HOME);
            qiniuHome = new URL(qiniu_home);
        } catch (MalformedURLException e) {
            Logger.getLogger().e("米啊或七牛 URL 错误：" + MIA_HOME + ", " + qiniu_home);
            MobclickAgent.onKillProcess(this);
            System.exit(0);
        }

        //友盟统计SDK
        configUmeng();

        //图片缓存器
        initImageLoader();
    }

    private void configUmeng(){
        MobclickAgent.updateOnlineConfig(this);
    }

    private void initImageLoader(){
        // Limits the disk cache to 100 files, uses a weakly referenced memory cache, and keeps
        // only one size of each image in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCacheFileCount(100)
                .memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .build();

        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.getLogger().e("memory trimming!!!");
        super.onTrimMemory(level);
    }


    @Override
    public void onTerminate() {
        MobclickAgent.onKillProcess(this);
        Logger.getLogger().w("米啊系统退出");
        super.onTerminate();
    }
}
