/*
 * Holds one NFC read's arguments and, when run, passes them to nfcTask.callback.nfcReadCard with
 * the amount rewritten by convertMoneyTo12; any exception, including an absent callback, is
 * printed and swallowed.
 */
package com.rennemex.jfpalpay_v2_dl.nfctask;

import android.content.Intent;

import com.jfpaldl.contract.DLContract;

class NfcReadRunnable implements Runnable {
    final NfcTask nfcTask;
    final String pwd;
    final String money;
    final Intent intent;
    final String waterNo;
    final DLContract.NFCTaskImpl.NfcListener listener;

    NfcReadRunnable(NfcTask nfcTask, String pwd, String money, Intent intent, String waterNo,
                    DLContract.NFCTaskImpl.NfcListener listener) {
        this.nfcTask = nfcTask;
        this.pwd = pwd;
        this.money = money;
        this.intent = intent;
        this.waterNo = waterNo;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // With no callback the NullPointerException lands in the catch, so nfcReadCard and the
            // listener are never reached from here.
            if (nfcTask.callback == null) {
                throw new NullPointerException();
            }

            nfcTask.callback.nfcReadCard(intent, pwd, nfcTask.convertMoneyTo12(money), waterNo, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
