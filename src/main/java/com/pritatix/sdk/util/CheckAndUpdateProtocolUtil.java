/*
 * Decides on a background thread whether to show the privacy dialog, and fetches an annex document
 * linked from privacy HTML. checkVersion reads the md5 values saved on agreement from
 * SharedPreferencesUtil and downloads the privacy (pageType 1) and license (pageType 3) HTML
 * through UrlChangeHtmlContentUtil. It compares their hashes and then posts
 * PrivacyPolicyIndexDialog to the UI thread. getAnnexContent is static and blocks, so it must run
 * off the main thread.
 */
package com.pritatix.sdk.util;

import android.app.Activity;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.view.PrivacyPolicyIndexDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 隐私协议检测：首次启动弹出协议弹窗，协议有更新时弹出更新提示
 */
public class CheckAndUpdateProtocolUtil {

    //协议弹窗布局前缀（lt_privacy_policy_tip_dialog_landscape/portrait）
    private static final String LAYOUT_PREFIX = "lt";
    //隐私协议中附文档的链接
    private static final Pattern ANNEX_LINK = Pattern.compile("href\\s*=\\s*\"([^\"]*annex[^\"]*)\"");
    /**
     * Connect and read timeout in milliseconds for the annex request, half of the HttpUtils
     * default of 10000.
     */
    private static final int TIMEOUT = 5000;

    private static class CheckAndUpdateProtocolHolder {
        private static final CheckAndUpdateProtocolUtil INSTANCE = new CheckAndUpdateProtocolUtil();
    }

    public static CheckAndUpdateProtocolUtil getInstance() {
        return CheckAndUpdateProtocolHolder.INSTANCE;
    }

    /**
     * 子线程比较隐私协议、许可协议当前md5与同意时保存的md5
     */
    public void checkVersion(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String privacyMd5 = String.valueOf(SharedPreferencesUtil.get(activity, "policy_privacy_md5", ""));
                    String licenseMd5 = String.valueOf(SharedPreferencesUtil.get(activity, "policy_license_md5", ""));
                    boolean isTipsUpdate = false;
                    // An empty saved privacy md5 means the user never agreed, so the downloads are
                    // skipped and the first-launch dialog is shown with tipsUpdate false.
                    if (!PreCheck.isAnyBlank(privacyMd5)) {
                        String game = SdkConfigManager.getInstanse().getGame();
                        String channelNo = SdkConfigManager.getInstanse().getChannelNo();
                        String privacyPolicy = new UrlChangeHtmlContentUtil(activity, game, channelNo, 1).getHtml();
                        String licenseTips = new UrlChangeHtmlContentUtil(activity, game, channelNo, 3).getHtml();
                        // If either download fails, no dialog is shown on this run; hashing the
                        // NET_ERROR text would otherwise always look like a changed document.
                        if (HttpUtils.NET_ERROR.equals(privacyPolicy) || HttpUtils.NET_ERROR.equals(licenseTips)) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "协议获取失败，不做更新检测");
                            return;
                        }
                        // Both hashes must match to skip; a change in just one of the two
                        // documents still counts as an update.
                        if (privacyMd5.equals(MD5Util.getMd5(privacyPolicy)) && licenseMd5.equals(MD5Util.getMd5(licenseTips))) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "协议未更新");
                            return;
                        }
                        //已同意过，协议有更新
                        isTipsUpdate = true;
                    }
                    final boolean tipsUpdate = isTipsUpdate;
                    // The dialog is built on the UI thread because views must not be touched from
                    // this worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new PrivacyPolicyIndexDialog(activity, LAYOUT_PREFIX, tipsUpdate).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 隐私协议指向的附文档，阻塞请求；无附文档或获取失败返回""
     */
    public static String getAnnexContent(String privacyHtml) {
        try {
            Matcher matcher = ANNEX_LINK.matcher(String.valueOf(privacyHtml));
            // Only the first href whose value contains "annex" is used; with no match, "" is
            // returned and no request is made.
            if (!matcher.find()) {
                return "";
            }
            String annex = HttpUtils.getNew(matcher.group(1), TIMEOUT, TIMEOUT);
            return HttpUtils.NET_ERROR.equals(annex) ? "" : annex;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
