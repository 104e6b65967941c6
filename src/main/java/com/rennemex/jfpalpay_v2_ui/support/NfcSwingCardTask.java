package com.rennemex.jfpalpay_v2_ui.support;

import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.nfctask.NfcTask;

/**
 * The NFC card reading of the plug-in package, as the SDK holds it.
 */
class NfcSwingCardTask extends NfcTask {

    NfcSwingCardTask(Context context, DLBean bean) {
        super(context, bean);
    }
}
