package com.pritatix.sdk.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import com.pritatix.sdk.SdkConfigManager;

/**
 * 配置 plug.grayMode.switch 为 1 时以灰色显示内容
 */
public class SupportGrayFrameLayout extends FrameLayout {

    public SupportGrayFrameLayout(Context context) {
        super(context);
        if ("1".equals(String.valueOf(SdkConfigManager.getInstanse().getPlugConfig("grayMode").get("switch")))) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }
}
