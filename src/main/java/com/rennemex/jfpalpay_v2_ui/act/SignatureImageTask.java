package com.rennemex.jfpalpay_v2_ui.act;

import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Shows the cardholder's signature (the pay info's Base64 PNG) on the slip.
 */
class SignatureImageTask implements Runnable {
    final SuccessActivity activity;

    SignatureImageTask(SuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        byte[] png = Base64.decode(activity.payInfo.getSignImage(), Base64.NO_WRAP);
        activity.signatureImage.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
    }
}
