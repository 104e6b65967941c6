package com.rennemex.jfpalpay_v2_ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ScrollView;

public final class BitmapCapture {

    private BitmapCapture() {}

    /**
     * 截取 ScrollView 的全部内容（包括滚出屏幕的部分）。
     *
     * @param config     位图格式，null 为 ARGB_8888
     * @param background 底色（-1 为白色）
     * @param height     内容高度
     */
    public static Bitmap captureScroll(ScrollView view, Bitmap.Config config, int background, int height) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), height, config == null ? Bitmap.Config.ARGB_8888 : config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        view.draw(canvas);
        return bitmap;
    }
}
