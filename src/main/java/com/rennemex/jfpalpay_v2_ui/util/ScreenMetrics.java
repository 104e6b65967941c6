/*
 * Gives the screen size, the status bar height and dp conversions in pixels for laying out the SDK
 * screens.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * 屏幕尺寸与换算。
 */
public final class ScreenMetrics {

    private ScreenMetrics() {}

    /**
     * {屏幕宽, 屏幕高, 状态栏高}，像素。
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The status bar height comes from the platform's dimen resource; when the lookup returns
        // 0, the height is taken as 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        return new int[]{dm.widthPixels, dm.heightPixels, statusBar};
    }

    /**
     * {屏幕宽, 屏幕高, 边距}，像素；边距为 16dp。
     */
    public static int[] getScreenParams(Activity activity) {
        int[] size = getScreenSize(activity);
        return new int[]{size[0], size[1], dpToPx(activity, 16)};
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 2.75, 1dp is 2.75 +
        // 0.5 = 3.25, which gives 3, and 16dp gives 44.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * 视图在屏幕上的纵坐标。
     */
    public static float getViewY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The y value includes the status bar, because it is measured on the whole screen.
        return location[1];
    }
}
