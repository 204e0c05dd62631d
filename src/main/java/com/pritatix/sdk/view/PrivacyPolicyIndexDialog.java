/*
 * Shows a full-screen, non-cancelable privacy consent dialog built on SystemBaseDialog, loads the
 * protocol documents on a background thread and records the user's acceptance. When the base
 * dialog creates its content view, initView starts a thread that downloads the tip page
 * (first-time or update variant), the main privacy document and the license, and takes the annex
 * from the privacy document; it stores an MD5 of each in shared fields, renders the tip page on
 * the UI thread and enables the agree button. Agreeing reports those MD5s to the server and saves
 * them to preferences before notifying the listener. Declining asks for confirmation and then
 * exits the process. show() must be called for the base dialog's onCreate, and thus the loading,
 * to run, and it overlays a progress tip until loading ends.
 */
package com.pritatix.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritatix.sdk.bean.PolicyReportTypeItemBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.CheckAndUpdateProtocolUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PolicyReportUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ProgressUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.util.TextViewShowHtmlUtil;
import com.pritatix.sdk.util.UrlChangeHtmlContentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 隐私协议弹窗Dialog
 */
public class PrivacyPolicyIndexDialog {
    /**
     * Base dialog that inflates the layout and calls initView and initEvent once its content view
     * exists, so every widget field below stays null until then.
     */
    private SystemBaseDialog mDialog;

    private Context mCtx;
    private Button btn_positive;
    private Button btn_negative;
    private TextView mTvHtmlView;
    /**
     * Set in initView and reused when the agreement report parameters are built.
     */
    private String mChannelNo;
    /**
     * Set once background loading ends, whether it succeeded or failed; show() skips the progress
     * tip when it is already true.
     */
    private boolean mIsShowing;
    //隐私协议更新提示 tips_update
    private boolean isUpdateTips;
    //协议更新提示 Tips md5值
    private String mTipsMd5;
    //协议更新提示 tips_update md5值
    private String mUpdateTipsMd5;
    //隐私协议主文档 md5值
    private String mPrivacyTipsMd5;
    //软件用户授权及许可协议 md5值
    private String mLicenseTipsMd5;
    //隐私协议附文档 md5值
    private String mAnnexTipsMd5;
    /**
     * Game identifier from the properties file, passed to every document fetch and to the report.
     */
    private String game;

    public OnClickBottomListener onClickBottomListener;

    /**
     * 隐私协议弹窗
     *
     * @param context
     * @param landOrPort 横屏或竖屏
     */
    public PrivacyPolicyIndexDialog(Context context, String landOrPort, boolean isTipsUpdate) {
        this.mCtx = context;
        game = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
        //标识是否协议更新
        isUpdateTips = isTipsUpdate;
        // The MD5 fields start empty, so a report sent after a failed or partial load carries
        // empty strings for the missing documents instead of null.
        mTipsMd5 = "";
        mUpdateTipsMd5 = "";
        mPrivacyTipsMd5 = "";
        mLicenseTipsMd5 = "";
        mAnnexTipsMd5 = "";
        // setCanceled(false) blocks outside touches and back cancelling; because auto-adapt is
        // false, SystemBaseDialog appends an orientation suffix, e.g. landOrPort "land" with
        // orientation 0 looks up land_privacy_policy_tip_dialog_landscape.
        mDialog = new SystemBaseDialog.Builder(context)
                .setContentView(landOrPort + "_privacy_policy_tip_dialog", false)
                .setCanceled(false)
                .setNeedPadding(true)
                .setOnCreateViewListener(new SystemBaseDialog.IOnCreateViewListener() {
                    @Override
                    public void setViewAction(View contentView, int screenOrientation, int notchSize) {
                        // Runs from SystemBaseDialog.onCreate after inflation; initView must come
                        // first because initEvent uses the buttons it looks up.
                        initView(contentView, screenOrientation);
                        initEvent();
                    }
                })
                .build();
    }

    private void initView(View view, int screenOrientation) {
        // The value is also written to the field because reportPolicyLog needs it; the local copy
        // is what the worker thread captures.
        String channelNo = mChannelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);

        //服务端隐私协议展示
        mTvHtmlView = view.findViewById(ResUtil.getResId(mCtx, "id", "tv_html"));
        mTvHtmlView.setMovementMethod(ScrollingMovementMethod.getInstance());
        //使协议内容中的链接可点击
        mTvHtmlView.setMovementMethod(LinkMovementMethod.getInstance());

        btn_positive = view.findViewById(ResUtil.getResId(mCtx, "id", ResId.id.lt_btn_positive));
        btn_negative = view.findViewById(ResUtil.getResId(mCtx, "id", ResId.id.lt_btn_negative));
        //协议加载结束前不可同意，避免上报未加载的md5
        btn_positive.setEnabled(false);

        // Network fetches run off the UI thread; the MD5 fields are written here and read later on
        // the UI thread when the user agrees.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //隐私协议更新提示文档需要上报md5值,isUpdateTips=true,pageType=5
                    int pageType = isUpdateTips ? 5 : 4;
                    // Only this tip page is displayed; the other documents are fetched solely so
                    // their hashes can be reported.
                    final String htmlContent = new UrlChangeHtmlContentUtil(mCtx, game, channelNo, pageType).getHtml();
                    if (pageType == 4) {
                        //隐私协议第一次提示文档
                        mTipsMd5 = MD5Util.getMd5(htmlContent);
                    }
                    if (pageType == 5) {
                        //隐私协议更新提示文档
                        mUpdateTipsMd5 = MD5Util.getMd5(htmlContent);
                    }
                    //隐私协议主文档
                    String privacyPolicy = new UrlChangeHtmlContentUtil(mCtx, game, channelNo, 1).getHtml();
                    //软件用户授权及许可协议
                    String licenseTips = new UrlChangeHtmlContentUtil(mCtx, game, channelNo, 3).getHtml();
                    // The annex is extracted from the privacy document's HTML instead of being
                    // fetched, so its hash follows that document's content.
                    String annexContent = CheckAndUpdateProtocolUtil.getAnnexContent(privacyPolicy);
                    mPrivacyTipsMd5 = MD5Util.getMd5(privacyPolicy);
                    mLicenseTipsMd5 = MD5Util.getMd5(licenseTips);
                    mAnnexTipsMd5 = MD5Util.getMd5(annexContent);
                    ((Activity) mCtx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextViewShowHtmlUtil textViewShowHtmlUtil = new TextViewShowHtmlUtil(mCtx, mTvHtmlView);
                            textViewShowHtmlUtil.showProtocolTip(htmlContent);
                        }
                    });
                } catch (Exception e) {
                    // A fetch or hashing failure skips rendering but still reaches finally, so any
                    // MD5 not yet computed keeps its empty value.
                    e.printStackTrace();
                } finally {
                    ((Activity) mCtx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressUtil.dismiss();
                            btn_positive.setEnabled(true);
                        }
                    });
                    // Marks loading as finished so a later show() does not display the progress
                    // tip again.
                    mIsShowing = true;
                }
            }
        }).start();
    }

    private void initEvent() {
        // Agreeing reports first, which also saves the hashes, then closes the dialog and notifies
        // the listener; 0 is the page type sent with the report.
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用户确认后上报协议状态
                reportPolicyLog(0);
                //点击同意后
                mDialog.dismiss();
                if (null != onClickBottomListener) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        // Declining opens a non-cancelable confirmation: its negative button closes both dialogs,
        // finishes the Activity and exits the process, while its positive button closes only the
        // confirmation and leaves the privacy dialog open.
        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击不同意,提示退出程序
                final CustomAlertDialog builder = new CustomAlertDialog((Activity) mCtx);
                builder.setTitle(ResUtil.getString(mCtx, "lt_remind_text"));
                builder.setCancelable(false);
                builder.setMessage(ResUtil.getString(mCtx, "lt_cancel_privacy_policy_msg"));
                builder.setNegativeButton(ResUtil.getString(mCtx, "lt_privacy_policy_negative"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mDialog.dismiss();
                                builder.dismiss();
                                ((Activity) mCtx).finish();
                                System.exit(0);
                            }
                        });
                builder.setPositiveButton(ResUtil.getString(mCtx, "lt_privacy_policy_positive"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                builder.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * The first show() triggers the base dialog's onCreate; the window is then stretched to full
     * screen, and a cancelable progress tip covers it while loading has not finished.
     */
    public void show() {
        if (mDialog != null) {
            mDialog.show();
            //弹窗铺满全屏
            mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (!mIsShowing) {
                ProgressUtil.showTipSupportCancelable((Activity) mCtx, ResUtil.getString(mCtx, "lt_wait_page_load_msg"), true);
            }
        }
    }

    /**
     * Returns this so it can be chained before show().
     */
    public PrivacyPolicyIndexDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    /**
     * 上报协议查看状态
     */
    private void reportPolicyLog(int pageType) {
        List<PolicyReportTypeItemBean> documentsPolicy = new ArrayList<>();
        try {
            // Report codes are one less than the fetch page types except for the annex: privacy
            // fetched as 1 is reported as 0, license 3 as 2, first-time tip 4 as 3, update tip 5
            // as 4, and annex as 5.
            if (isUpdateTips) {
                documentsPolicy.add(new PolicyReportTypeItemBean(0, mPrivacyTipsMd5));
                documentsPolicy.add(new PolicyReportTypeItemBean(2, mLicenseTipsMd5));
                documentsPolicy.add(new PolicyReportTypeItemBean(4, mUpdateTipsMd5));
                documentsPolicy.add(new PolicyReportTypeItemBean(5, mAnnexTipsMd5));
                // The update branch writes policy_update_tips_md5 and leaves policy_tips_md5
                // untouched, and the other branch does the reverse.
                SharedPreferencesUtil.put(mCtx, "policy_privacy_md5", mPrivacyTipsMd5);
                SharedPreferencesUtil.put(mCtx, "policy_license_md5", mLicenseTipsMd5);
                SharedPreferencesUtil.put(mCtx, "policy_update_tips_md5", mUpdateTipsMd5);
                SharedPreferencesUtil.put(mCtx, "policy_privacy_annex_md5", mAnnexTipsMd5);
            } else {
                documentsPolicy.add(new PolicyReportTypeItemBean(0, mPrivacyTipsMd5));
                documentsPolicy.add(new PolicyReportTypeItemBean(2, mLicenseTipsMd5));
                documentsPolicy.add(new PolicyReportTypeItemBean(3, mTipsMd5));
                documentsPolicy.add(new PolicyReportTypeItemBean(5, mAnnexTipsMd5));
                SharedPreferencesUtil.put(mCtx, "policy_privacy_md5", mPrivacyTipsMd5);
                SharedPreferencesUtil.put(mCtx, "policy_license_md5", mLicenseTipsMd5);
                SharedPreferencesUtil.put(mCtx, "policy_tips_md5", mTipsMd5);
                SharedPreferencesUtil.put(mCtx, "policy_privacy_annex_md5", mAnnexTipsMd5);
            }
            String url = AesUtil.decrypt("") + "/api/policy/report";
            final Map params =
                    PolicyReportUtil.getPolicyReportParams(mCtx, game, mChannelNo, pageType, null, documentsPolicy);
            // Nothing is sent when the parameter map is null or empty.
            if (params != null && params.size() > 0) {
                String paramJson = new Gson().toJson(params);
                PolicyReportUtil.getInstance().report(mCtx, url, paramJson, new Callable<String>() {
                    @Override
                    public void call(String result) {
                        // A response counts as success only if it is non-blank and contains
                        // "success"; anything else, including null, hands the request JSON to
                        // setFailDatas for local retention.
                        if (PreCheck.isAnyBlank(result) || !result.contains("success")) {
                            //上报失败保存至本地
                            BaseUtil.logErrorMsg(ConstantUtil.TAG, "");
                            PolicyReportUtil.getInstance().setFailDatas(mCtx, paramJson);
                        } else {
                            //上报成功
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "tips call: " + result);
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击监听器
     */
    public interface OnClickBottomListener {
        /**
         * 点击确定按钮事件
         */
        void onPositiveClick();
    }
}
