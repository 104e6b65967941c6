/*
 * A one-colour divider whose width is set in pixels.
 */
package com.rennemex.jfpalpay_v2_ui.wid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rennemex.jfpalpay_v2_ui.R;

/**
 * 竖直分隔线。
 */
public class UILineView extends View {

    public UILineView(Context context) {
        super(context);
        setBackgroundColor(context.getResources().getColor(R.color.sdk_ui_color_line));
    }

    /**
     * @param width 线宽，像素
     */
    public UILineView setLineWidth(int width) {
        // These are LinearLayout params with the height matching the parent, so the line belongs
        // inside a LinearLayout; returning this lets calls be chained.
        setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }
}
