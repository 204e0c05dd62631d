/*
 * A singleton holds the SDK's configuration and server addresses. initConfig reads
 * assets/ltsdk_config.json on a new thread, replaces mConfig with the parsed map, and reports 1 if
 * both the package name and the channel number match, otherwise 2. The section getters read
 * "plug", "channel" and "urlApi" from that map and return empty results when a section is missing.
 * Calls made before loading finishes see the initial empty map. The class also keeps the init
 * Activity weakly, the init time, the dark-mode flag, app info, the OAID and URLs that other code
 * sets.
 */
package com.pritatix.sdk;

import android.app.Activity;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PropertiesUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * sdk配置：assets/ltsdk_config.json 与服务端地址
 */
public class SdkConfigManager {

    private static final String CONFIG_FILE = "ltsdk_config.json";

    /**
     * Starts empty, so getters return empty results until a load succeeds; a load replaces the
     * whole map and never merges.
     */
    private Map<String, Object> mConfig = new HashMap<>();
    /**
     * Held weakly, so the singleton does not keep the Activity alive; getActivity returns null
     * once the Activity is collected.
     */
    private WeakReference<Activity> mActivity;
    private long mInitTime;
    private boolean mIsDarkMode;
    private Map<String, String> mAppInfo;
    /**
     * getOaid returns this initial value until setMoaid replaces it.
     */
    private String mOaid = "lt_init_oaid_memory_value";
    private int mOaidCode;

    private String mLogmonitorUrl;
    private String mMemberUrl;
    private String mAccountUrl;
    private String mSurveyUrl;
    private String mAdsUrl;
    private String mSkyeyeUrl;
    private String mSdkLogUrl;
    private String mLoginChannelUrl;
    private String mPayUrl;
    private String mLtPayUrl;
    private String mBackupLtPayUrl;
    private String mHelpUrl;
    private String mNodeUrl;

    private static class SdkConfigHolder {
        private static final SdkConfigManager INSTANCE = new SdkConfigManager();
    }

    public static SdkConfigManager getInstanse() {
        return SdkConfigHolder.INSTANCE;
    }

    /**
     * Read from properties; initConfig compares it with the config's channelNo.
     */
    public String getChannelNo() {
        return PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
    }

    public String getGame() {
        return PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
    }

    /**
     * 在子线程读取配置，包名与渠道号一致回调1，不一致或读取失败回调2
     */
    public void initConfig(final Activity activity, final Callable<Integer> callable) {
        // Time and Activity are recorded on the calling thread before the read starts.
        mInitTime = System.currentTimeMillis();
        mActivity = new WeakReference<>(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Default 2 covers a missing asset, parse failure, null config and any mismatch.
                int result = 2;
                try (InputStream is = activity.getAssets().open(CONFIG_FILE)) {
                    // Collects the whole asset in 4096-byte chunks and decodes it as UTF-8 only
                    // once. This keeps multi-byte characters that straddle a chunk boundary
                    // intact.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    Map<String, Object> config = JsonUtil.getInstance().fromJson(bos.toString("UTF-8"), Map.class);
                    if (config != null) {
                        // Stored even when package or channel does not match, so getters still see
                        // it while the result is 2.
                        mConfig = config;
                        // Both values must equal the config's values; a missing key fails the
                        // match. If getChannelNo returns null, the exception is caught and the
                        // result stays 2.
                        if (activity.getPackageName().equals(config.get("packageName"))
                                && getChannelNo().equals(config.get("channelNo"))) {
                            result = 1;
                        }
                    }
                } catch (Exception e) {
                    BaseUtil.logErrorMsg(ConstantUtil.TAG, "读取sdk配置失败：" + e);
                }
                // Called exactly once, on the worker thread, after success or any caught failure.
                callable.call(result);
            }
        }).start();
    }

    /**
     * Returns config[section][name] only when both levels are maps. For
     * {"plug":{"ipCheck":{"checkUrl":"u"}}}, getSection("plug","ipCheck") returns the stored inner
     * map. A missing level yields a new empty map, so edits to it do not reach the config.
     */
    private Map<String, Object> getSection(String section, String name) {
        Object sectionMap = mConfig.get(section);
        Object value = sectionMap instanceof Map ? ((Map<?, ?>) sectionMap).get(name) : null;
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
    }

    /**
     * 插件配置，无配置返回空map
     */
    public Map<String, Object> getPlugConfig(String name) {
        return getSection("plug", name);
    }

    /**
     * 配置了的插件名
     */
    public Set<String> getPlugNames() {
        Object plug = mConfig.get("plug");
        // The key set comes straight from the stored plug map; without one, an empty immutable set
        // is returned.
        return plug instanceof Map ? ((Map<String, Object>) plug).keySet() : Collections.<String>emptySet();
    }

    /**
     * 初始化sdk的Activity
     */
    public Activity getActivity() {
        return mActivity == null ? null : mActivity.get();
    }

    /**
     * 渠道配置，无配置返回空map
     */
    public Map<String, Object> getChannelConfig(String name) {
        return getSection("channel", name);
    }

    public String getUrlApi(String name) {
        Object urlApi = mConfig.get("urlApi");
        // Returns "" only when urlApi is not a map; a missing name inside it gives the text "null"
        // through String.valueOf.
        return urlApi instanceof Map ? String.valueOf(((Map<?, ?>) urlApi).get(name)) : "";
    }

    public long getInitTime() {
        return mInitTime;
    }

    public boolean isDarkMode() {
        return mIsDarkMode;
    }

    public void setDarkMode(boolean darkMode) {
        mIsDarkMode = darkMode;
    }

    public void setAppInfo(Map<String, String> appInfo) {
        mAppInfo = appInfo;
    }

    public String getOaid() {
        return mOaid;
    }

    public void setMoaid(String oaid) {
        mOaid = oaid;
    }

    public void setOaidCode(int oaidCode) {
        mOaidCode = oaidCode;
    }

    public String getLogmonitorUrl() {
        return mLogmonitorUrl;
    }

    public void setLogmonitorUrl(String url) {
        mLogmonitorUrl = url;
    }

    public void setMemberUrl(String url) {
        mMemberUrl = url;
    }

    public void setAccountUrl(String url) {
        mAccountUrl = url;
    }

    public void setSurveyUrl(String url) {
        mSurveyUrl = url;
    }

    public void setAdsUrl(String url) {
        mAdsUrl = url;
    }

    public void setSkyeyeUrl(String url) {
        mSkyeyeUrl = url;
    }

    public void setSdkLogUrl(String url) {
        mSdkLogUrl = url;
    }

    public String getLoginChannelUrl() {
        return mLoginChannelUrl;
    }

    public void setLoginChannelUrl(String url) {
        mLoginChannelUrl = url;
    }

    public String getPayUrl() {
        return mPayUrl;
    }

    public void setPayUrl(String url) {
        mPayUrl = url;
    }

    public void setLtPayUrl(String url) {
        mLtPayUrl = url;
    }

    public void setBackupLtPayUrl(String url) {
        mBackupLtPayUrl = url;
    }

    public void setHelpUrl(String url) {
        mHelpUrl = url;
    }

    public void setNodeUrl(String url) {
        mNodeUrl = url;
    }
}
