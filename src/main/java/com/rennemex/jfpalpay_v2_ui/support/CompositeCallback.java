/*
 * Joins BaseCallback and PayCallback into one type and nests a member-less LoadResListener
 * subtype.
 */
package com.rennemex.jfpalpay_v2_ui.support;

import com.rennemex.jfpalpay_v2_dl.loadrestask.LoadResListener;

public interface CompositeCallback extends BaseCallback, PayCallback {
    interface  LoadResCallback extends LoadResListener {
    }

}
