package com.rennemex.jfpalpay_v2_dl.loadrestask;

public interface LoadResListener {
    /** Called on the loading thread. */
    void onHasComplete(boolean success, String msg);
}
