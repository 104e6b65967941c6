package com.rennemex.jfpalpay_v2_ui.act;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the slip image as a JPEG in the shared Pictures folder and tells the screen's handler
 * (what 0 with the file, what 1 on failure).
 */
class SlipImageSaveTask implements Runnable {
    final SuccessActivity activity;
    final Bitmap bitmap;

    SlipImageSaveTask(SuccessActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "slip_" + System.currentTimeMillis() + ".jpg");
        try {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            activity.handler.obtainMessage(0, file.getAbsolutePath()).sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
            activity.handler.obtainMessage(1).sendToTarget();
        }
    }
}
