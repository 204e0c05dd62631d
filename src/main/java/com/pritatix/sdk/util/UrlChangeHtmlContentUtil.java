/*
 * Fetches a policy HTML page by game, channel and page type from the protocol plugin URL held by
 * SdkConfigManager, with 5-second timeouts.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import com.pritatix.sdk.SdkConfigManager;

import java.net.URLEncoder;

/**
 * 按文档类型从协议服务（插件配置 protocol.url）获取协议html
 * pageType：1 隐私协议，3 软件用户授权及许可协议，4 首次提示，5 更新提示
 */
public class UrlChangeHtmlContentUtil {

    private static final int TIMEOUT = 5000;

    private String mGame;
    private String mChannelNo;
    private int mPageType;

    public UrlChangeHtmlContentUtil(Context context, String game, String channelNo, int pageType) {
        mGame = game;
        mChannelNo = channelNo;
        mPageType = pageType;
    }

    /**
     * 阻塞请求，需在子线程调用；网络失败返回 HttpUtils.NET_ERROR
     */
    public String getHtml() {
        // Starting with NET_ERROR means a failure while building the URL, such as a missing plugin
        // entry or a null game, returns the same value as a network failure.
        String html = HttpUtils.NET_ERROR;
        try {
            // For example, game g1, channel 10001 and pageType 1 give the base URL followed by
            // ?game=g1&channelNo=10001&pageType=1.
            String url = SdkConfigManager.getInstanse().getPlugConfig("protocol").get("url")
                    + "?game=" + URLEncoder.encode(mGame, "UTF-8")
                    + "&channelNo=" + URLEncoder.encode(mChannelNo, "UTF-8")
                    + "&pageType=" + mPageType;
            html = HttpUtils.getNew(url, TIMEOUT, TIMEOUT);
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "协议文档 pageType=" + mPageType + " 长度：" + html.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }
}
