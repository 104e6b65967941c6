/*
 * Runs the resource-package check and unpack on the worker thread that ResourceLoader.loadResFile
 * starts, then reports the result to a LoadResListener. It asks the loader to compare versions.
 * Only when the stored version is not current does it copy the bundled zip asset into a private
 * temp directory and have the loader unpack it.
 */
package com.rennemex.jfpalpay_v2_dl.loadrestask;

import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.loader.AssetFileUtils;

class LoadResRunnable implements Runnable {
    final ResourceLoader resLoader;
    final Context context;
    final LoadResListener listener;

    LoadResRunnable(ResourceLoader resLoader, Context ctx, LoadResListener listener) {
        this.resLoader = resLoader;
        this.context = ctx;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean complete = false;
        try {

            String  versionState=resLoader.checkVersion(context,resLoader.vers);
            // Only "0", meaning the configured version equals vers, skips the unpack; "-1" and
            // "-2" both lead to a fresh copy and unpack.
            if ("0".equals(versionState)) {
                complete=true;
            } else if (!"-1".equals(versionState)) {
                if ("-2".equals(versionState)) {
                }
            }

            //版本不一致，重新解压资源包
            if (!complete) {
                // The asset must be in op_tempzip before zipFileForDir runs, because that method
                // reads the first file it finds there.
                AssetFileUtils.copyAssetToFile(context, "testzip.zip", context.getDir("op_tempzip", 0)
                        .getAbsolutePath(), "testzip.zip");
                resLoader.zipFileForDir(context);

            }

            listener.onHasComplete(true, "");
        } catch (Exception e) {
            // Any exception from the version check, the copy or the unpack ends up here; the
            // listener is called on this worker thread in both outcomes.
            listener.onHasComplete(false, "error:加载资源包错误.");
        }
    }
}
