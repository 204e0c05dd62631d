/*
 * A lazily created singleton lets a window draw into the display cutout on Android 9 (API 28) and
 * later.
 */
package com.pritatix.notchlib;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 刘海屏适配
 */
public class NotchScreenManager {

    /**
     * Holder-class idiom: INSTANCE is built on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class NotchScreenHolder {
        private static final NotchScreenManager INSTANCE = new NotchScreenManager();
    }

    public static NotchScreenManager getInstance() {
        return NotchScreenHolder.INSTANCE;
    }

    /**
     * API 28+ 允许窗口延伸到刘海区域
     */
    public void setDisplayInNotch(Window window) {
        // Returns without change for a null window or below API 28, because the cutout mode field
        // exists only from P.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The params are written back because changes to the copy take effect only through
        // setAttributes.
        window.setAttributes(lp);
    }
}
