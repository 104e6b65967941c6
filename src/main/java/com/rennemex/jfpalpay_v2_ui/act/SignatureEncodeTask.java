package com.rennemex.jfpalpay_v2_ui.act;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Draws the signature as a PNG (black strokes, the size of the panel), keeps it in the pay info as
 * Base64 and uploads it.
 */
class SignatureEncodeTask implements Runnable {
    final HandSignActivity activity;

    SignatureEncodeTask(HandSignActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Bitmap sign = activity.gestureView.getGesture().toBitmap(
                Math.max(activity.gestureView.getWidth(), 1), Math.max(activity.gestureView.getHeight(), 1), 8, Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sign.compress(Bitmap.CompressFormat.PNG, 100, out);
        String b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        activity.payInfo.setSignImage(b64);
        activity.submitSignature(b64);
    }
}
