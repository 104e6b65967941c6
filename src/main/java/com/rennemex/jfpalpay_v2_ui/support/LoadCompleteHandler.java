/*
 * After resources load successfully, copies the loaded device list into the host core and creates
 * the host's NFC task if it has none; on failure the host is left untouched.
 */
package com.rennemex.jfpalpay_v2_ui.support;

class LoadCompleteHandler implements CompositeCallback.LoadResCallback {

    final PaySdkCore host;

    LoadCompleteHandler(PaySdkCore host) {
        this.host = host;
    }

    @Override
    public void onHasComplete(boolean success, String deviceName) {
        if (success) {
            host.modeLists = host.loadSDKResTask.getDevices();
            if (host.nfcSwingCardTask == null) {
                host.nfcSwingCardTask = new NfcSwingCardTask(host._context, host.loadSDKResTask.getNfcDevice());
            }
        }
    }
}
