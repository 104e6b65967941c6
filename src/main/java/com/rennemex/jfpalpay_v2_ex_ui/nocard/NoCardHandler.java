/*
 * NoCardActivity's handler: 1 draws the order's QR code (its codeUrl) and hides loading, 2 asks the
 * server whether the order is paid (NoCardPayCallback answers) unless the screen is gone, 3 shows
 * its text as a toast.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.util.ScreenMetrics;

class NoCardHandler extends Handler {
    final NoCardActivity activity;

    NoCardHandler(NoCardActivity activity, Looper looper){
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 1:
                try {
                    activity.qrImageView.setImageBitmap(qrCode(activity.noCardInfo.getCodeUrl(),
                            ScreenMetrics.dpToPx(activity, 240)));
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                activity.hideLoading();
                break;
            case 2:
                if(!activity.destroyed){
                    RenneMexPay.getInstance().qrPayResult(activity.payInfo, activity.responseCallback);
                }
                break;
            case 3:
                activity.showToast((String) msg.obj);
                break;
        }
    }

    /**
     * The text as a black-on-white QR code of size × size pixels.
     */
    static Bitmap qrCode(String text, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
