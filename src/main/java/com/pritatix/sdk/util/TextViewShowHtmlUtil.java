/*
 * Renders HTML into a TextView and makes its links clickable.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * 在TextView中展示协议html，链接可点击
 */
public class TextViewShowHtmlUtil {

    private TextView mTextView;

    public TextViewShowHtmlUtil(Context context, TextView textView) {
        mTextView = textView;
    }

    public void showProtocolTip(String html) {
        mTextView.setText(Html.fromHtml(html));
        // LinkMovementMethod makes taps on the rendered anchors open them; without it, links
        // display but do not respond.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
