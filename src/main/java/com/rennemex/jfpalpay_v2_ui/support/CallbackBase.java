package com.rennemex.jfpalpay_v2_ui.support;

/**
 * The root of the SDK's marker callback types.
 */
public interface CallbackBase {
}
