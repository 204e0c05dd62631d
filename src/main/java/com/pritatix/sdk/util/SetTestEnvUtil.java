/*
 * When isTestEnv is true and testEnvUrl is filled in the bundled properties, the thirteen service
 * base URLs set below in SdkConfigManager are all replaced with that one URL.
 */
package com.pritatix.sdk.util;

import android.app.Activity;

import com.pritatix.sdk.SdkConfigManager;

/**
 * 测试环境：ltsdk.properties 配置了 testEnvUrl 时，把服务端地址指向测试服务
 */
public class SetTestEnvUtil {

    private static class SetTestEnvHolder {
        private static final SetTestEnvUtil INSTANCE = new SetTestEnvUtil();
    }

    public static SetTestEnvUtil getInstance() {
        return SetTestEnvHolder.INSTANCE;
    }

    /**
     * @param isTestEnv true 按配置切换到测试环境
     */
    public void setSdkEnv(Activity activity, boolean isTestEnv) {
        String testEnvUrl = PropertiesUtil.getPropertiesValue("testEnvUrl");
        // A blank value or the text "null" counts as unset and leaves the configured URLs
        // unchanged.
        if (!isTestEnv || PreCheck.isAnyBlankOrNull(testEnvUrl)) {
            return;
        }
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "测试环境：" + testEnvUrl);
        SdkConfigManager config = SdkConfigManager.getInstanse();
        // In test mode all these endpoints share one host, so path suffixes such as
        // /logmonitor/event added by ExceptionReportUtil must be served there.
        config.setLogmonitorUrl(testEnvUrl);
        config.setMemberUrl(testEnvUrl);
        config.setAccountUrl(testEnvUrl);
        config.setSurveyUrl(testEnvUrl);
        config.setAdsUrl(testEnvUrl);
        config.setSkyeyeUrl(testEnvUrl);
        config.setSdkLogUrl(testEnvUrl);
        config.setLoginChannelUrl(testEnvUrl);
        config.setPayUrl(testEnvUrl);
        config.setLtPayUrl(testEnvUrl);
        config.setBackupLtPayUrl(testEnvUrl);
        config.setHelpUrl(testEnvUrl);
        config.setNodeUrl(testEnvUrl);
    }
}
