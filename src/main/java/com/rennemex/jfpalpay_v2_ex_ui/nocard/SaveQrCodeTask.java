/*
 * Saves NoCardActivity's QR code as a PNG in the shared Pictures folder, off the UI thread, and
 * tells the handler the outcome (message 3, "保存成功" or "保存失败"). saving keeps a second save
 * from starting meanwhile.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

class SaveQrCodeTask implements Runnable {
    final NoCardActivity activity;

    SaveQrCodeTask(NoCardActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.saving = true;
        String outcome = "保存失败";
        try {
            Bitmap bitmap = ((BitmapDrawable) activity.qrImageView.getDrawable()).getBitmap();
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, "qr_" + System.currentTimeMillis() + ".png"))) {
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    outcome = "保存成功";
                }
            }
        } catch (Exception e) {
            // no QR code yet, or no room for it
            e.printStackTrace();
        }
        activity.saving = false;
        activity.handler.obtainMessage(3, outcome).sendToTarget();
    }
}
