/*
 * Provides a Dialog whose layout is inflated by name in onCreate, picked by an orientation read
 * from the properties file, wrapped in a SupportGrayFrameLayout, padded away from the notch and
 * handed to a creation callback. Callers configure it only through Builder, whose build() copies
 * the collected params onto a new instance through private setters; nothing is inflated until
 * show() runs onCreate. The dialog theme and the inflation context both follow the SDK dark-mode
 * flag. The back key is handled only when the dialog is cancelable and a key listener is set, and
 * every dismiss re-applies full-screen mode to the host Activity.
 */
package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.pritatix.notchlib.NotchScreenManager;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

public class SystemBaseDialog extends Dialog {

    /**
     * When true, the layout name is used unchanged; otherwise _landscape or _portrait is appended.
     */
    private boolean isAutoAdaptLayout = false;
    /**
     * 0 means landscape and 1 portrait, derived in init from the properties file.
     */
    private int mScreenOrientation;
    private boolean mNeedPadding = true;
    private IOnCreateViewListener mOnCreateViewListener;
    private String mContentViewName;
    private Context mCtx;
    private KeyListener mKeyListener;
    /**
     * Kept so the back-key handler in onCreate can check it.
     */
    private boolean mCancel;

    /**
     * The constructor Builder uses; the night or normal theme is chosen from the dark-mode flag at
     * construction.
     */
    private SystemBaseDialog(Context context) {
        super(context, SdkConfigManager.getInstanse().isDarkMode() ? ResUtil.getResId(context, "style", "LtDialogNight") : ResUtil.getResId(context, "style", "LtDialogNormal"));
        init(context);
    }

    /**
     * Dialog的构造
     */
    private SystemBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    private SystemBaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void setOnCreateViewListener(IOnCreateViewListener listener) {
        mOnCreateViewListener = listener;
    }

    /**
     * 初始化
     */
    private void init(Context context) {
        mCtx = context;
        // A missing or blank value, or "0", gives landscape (0); any other value, such as "1" or
        // "land", gives portrait (1).
        String landOrPort = PropertiesUtil.getPropertiesValue("screenOrientation");
        if (PreCheck.isAnyBlank(landOrPort)) {
            //配置文件无此项，默认横屏
            mScreenOrientation = 0;
        } else if (landOrPort.equalsIgnoreCase("0")) {
            mScreenOrientation = 0;
        } else {
            mScreenOrientation = 1;
        }
    }

    /**
     * 设置布局文件名称
     */
    private void setContentView(String contentViewName, boolean isAutoAdapt) {
        this.isAutoAdaptLayout = isAutoAdapt;
        mContentViewName = contentViewName;
    }

    /**
     * 设置是否需要进行padding处理
     */
    private void setNeedPadding(boolean needPadding) {
        mNeedPadding = needPadding;
    }

    public void setKeyListener(KeyListener keyListener) {
        mKeyListener = keyListener;
    }

    /**
     * One flag drives outside-touch cancelling and back cancelling, and it is kept for the key
     * handler.
     */
    private void setCanceled(boolean cancel) {
        mCancel = cancel;
        setCanceledOnTouchOutside(cancel);
        setCancelable(cancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        //适配刘海屏
        NotchScreenManager.getInstance().setDisplayInNotch(window);
        // Inflating through a themed wrapper resolves layout attributes against the night or
        // normal style instead of the host Activity's theme.
        Context context;
        if (SdkConfigManager.getInstanse().isDarkMode()) {
            context = new ContextThemeWrapper(mCtx, ResUtil.getResId(mCtx, "style", "LtDialogNight"));
        } else {
            context = new ContextThemeWrapper(mCtx, ResUtil.getResId(mCtx, "style", "LtDialogNormal"));
        }
        //区分满屏横竖屏参数
        int screenLayoutId = isAutoAdaptLayout ? ResUtil.getResId(context, "layout", mContentViewName) : (
                mScreenOrientation == 0 ? ResUtil.getResId(context, "layout", mContentViewName + "_landscape") : ResUtil.getResId(context, "layout", mContentViewName + "_portrait")
        );
        //添加弹窗内容
        final View contentView = View.inflate(context, screenLayoutId, null);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        final SupportGrayFrameLayout supportGrayFrameLayout = new SupportGrayFrameLayout(context);
        supportGrayFrameLayout.setLayoutParams(lp);
        try {
            //状态栏处理，包括android刘海屏
            PhoneUtil.getNotchRectSize((Activity) mCtx, window, new Callable<Integer>() {
                @Override
                public void call(Integer notchHeight) {
                    // Padding is applied only when requested and a notch exists: notch height plus
                    // 10 goes on the left in landscape or on top in portrait, so a notch of 80 in
                    // landscape gives left padding 90 and 16 on the other sides.
                    if (mNeedPadding && notchHeight > 0) {
                        if (mScreenOrientation == 0) {
                            contentView.setPadding(notchHeight + 10, 16, 16, 16);
                        } else {
                            contentView.setPadding(16, notchHeight + 10, 16, 16);
                        }
                    }
                    if (contentView != null) {
                        supportGrayFrameLayout.addView(contentView);
                    }
                    // The listener runs after the view is added to the frame and before the frame
                    // becomes the dialog content.
                    if (mOnCreateViewListener != null) {
                        mOnCreateViewListener.setViewAction(contentView, mScreenOrientation, notchHeight);
                    }
                    setContentView(supportGrayFrameLayout);
                }
            });
            //返回键处理
            this.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                            && mCancel && null != mKeyListener) {
                        SystemBaseDialog.this.dismiss();
                        mKeyListener.pressBackKey();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        try {
            PhoneUtil.setFullScreen((Activity) mCtx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹窗Builder
     */
    public static class Builder {
        /**
         * Collects settings so the dialog's private setters are applied in one place in build().
         */
        private final SystemBaseDialogParams params;

        public Builder(Context context) {
            params = new SystemBaseDialogParams(context);
        }

        public Builder setOnCreateViewListener(IOnCreateViewListener listener) {
            params.mOnCreateViewListener = listener;
            return this;
        }

        public Builder setNeedPadding(boolean needPadding) {
            params.needPadding = needPadding;
            return this;
        }

        public Builder setContentView(String contentViewName, boolean isAutoAdapt) {
            params.mContentViewName = contentViewName;
            params.isAutoAdaptLayout = isAutoAdapt;
            return this;
        }

        public Builder setCanceled(boolean cancel) {
            params.mOutsideCancel = cancel;
            return this;
        }

        public Builder setKeyListener(KeyListener keyListener) {
            params.keyListener = keyListener;
            return this;
        }

        public SystemBaseDialog build() {
            // Each collected setting is copied onto a new instance; the dialog is not shown here.
            SystemBaseDialog dialog = new SystemBaseDialog(params.mCtx);
            dialog.setContentView(params.mContentViewName, params.isAutoAdaptLayout);
            dialog.setNeedPadding(params.needPadding);
            dialog.setOnCreateViewListener(params.mOnCreateViewListener);
            dialog.setCanceled(params.mOutsideCancel);
            dialog.setKeyListener(params.keyListener);
            return dialog;
        }
    }

    /**
     * Dialog的构造参数
     */
    private static class SystemBaseDialogParams {
        public boolean isAutoAdaptLayout = false;
        public int mScreenOrientation;
        public boolean needPadding = true;
        public IOnCreateViewListener mOnCreateViewListener;
        public String mContentViewName;
        public Context mCtx;
        public KeyListener keyListener;
        /**
         * Copied to the dialog's cancel flag, which governs outside touches, back cancelling and
         * the key handler.
         */
        public boolean mOutsideCancel;

        public SystemBaseDialogParams(Context context) {
            mCtx = context;
        }
    }

    /**
     * Called once the content view is built, with the orientation code (0 landscape, 1 portrait)
     * and the measured notch height.
     */
    public interface IOnCreateViewListener {
        /**
         * 弹框创建的时候调用的
         */
        void setViewAction(View contentView, int screenOrientation, int notchHeight);
    }

    /**
     * Notified after the dialog dismisses itself on back, which happens only when the dialog is
     * cancelable.
     */
    public interface KeyListener {
        /**
         * 返回键
         */
        void pressBackKey();
    }

}
