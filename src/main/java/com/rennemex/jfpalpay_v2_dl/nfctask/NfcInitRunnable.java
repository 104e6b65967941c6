/*
 * Builds the NFC plug-in object on the background thread that NfcTask starts in its constructor.
 * It stores the object in the task's callback field, which openNFC reads only after joining this
 * thread.
 */
package com.rennemex.jfpalpay_v2_dl.nfctask;

import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.jfpaldl.contract.DLContract;

class NfcInitRunnable implements Runnable {
    final NfcTask nfcTask;
    final Context context;
    final DLBean bean;

    NfcInitRunnable(NfcTask nfcTask, Context ctx, DLBean model) {
        this.nfcTask = nfcTask;
        this.context = ctx;
        this.bean = model;
    }

    @Override
    public void run() {
        try {
            // Loads the class named by the bean from the bean's file, typed as the NFC callback
            // interface. It passes false and no constructor data. On an exception or a null result
            // the callback stays null, which makes openNFC return -1.
            nfcTask.callback = (DLContract.NFCTaskImpl.NfcTaskCallback) nfcTask.loadJar(context, bean.getFileName(), bean.getClassName()
                    , DLContract.NFCTaskImpl.NfcTaskCallback.class, false, null);
            if (nfcTask.callback != null) {
                return;
            }

            Error e = new Error("NFC对象构建失败.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
