/*
 * Wraps a dynamically loaded NFC plug-in for card reading. The constructor starts a thread that
 * loads the plug-in into callback. openNFC waits for that thread and then drives the plug-in's NFC
 * checks, sending the user to the system NFC settings at most once per instance. nfcReadCard
 * starts a NfcReadRunnable thread for each tech-discovered intent.
 */
package com.rennemex.jfpalpay_v2_dl.nfctask;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.loader.PluginLoader;
import com.jfpaldl.contract.DLContract;

public class NfcTask extends PluginLoader {

    private boolean isComplete = false;

    /**
     * Package-visible so that NfcInitRunnable can set it. It is null until loading succeeds and
     * stays null if loading fails.
     */
    DLContract.NFCTaskImpl.NfcTaskCallback callback = null;
    /**
     * Becomes true the first time the settings screen is opened, so later state-1 results return 1
     * rather than opening the screen again.
     */
    private boolean isJumpedNFC = false;
    private Thread initThread;

    public NfcTask(Context context, DLBean bean) {
        init(context, bean);
    }

    /**
     * Left-pads with zeros to 12 characters: "1500" becomes "000000001500". A string of 12 or more
     * characters is returned unchanged.
     */
    final String convertMoneyTo12(String money) {
        for (int i = money.length(); i < 12; i++) {
            money = "0" + money;
        }
        return money;
    }

    private final void init(Context context, DLBean bean) {
        initThread = new Thread(new NfcInitRunnable(this, context, bean));
        initThread.start();
    }

    public void disableNFC(Context ctx) {
        if (this.callback != null) {
            this.callback.disableNFC(ctx);
        }
    }

    public int openNFC(Context context) {
        try {
            // Waits for the background init to end, so callback is set once the plug-in has loaded.
            initThread.join();
            // -1 here means no plug-in was loaded or the plug-in reports no NFC support.
            if (this.callback != null && -1 != this.callback.isSupportNfc(context)) {
                int state = this.callback.openNfc(context);
                // State 1 on the first call shows a toast and opens the NFC settings screen,
                // returning 0. State 1 after that returns 1, and any other state returns 0.
                if (state == 1 && !isJumpedNFC) {
                    isJumpedNFC = true;
                    Toast.makeText(context, "请打开NFC！", Toast.LENGTH_SHORT).show();
                    context.startActivity(new Intent(
                            android.provider.Settings.ACTION_NFC_SETTINGS));
                    return 0;
                } else if (state == 1 && isJumpedNFC) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public void nfcReadCard(Intent intent, String pwd, String money, String waterNo, DLContract.NFCTaskImpl.NfcListener listener) {
        // Other intent actions are ignored. Each matching intent starts its own thread, so two
        // quick discoveries give two concurrent reads.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) && !isComplete) {
            try {
                new Thread(new NfcReadRunnable(this, pwd, money, intent, waterNo, listener)).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
