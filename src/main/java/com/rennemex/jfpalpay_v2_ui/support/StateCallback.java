/*
 * Marker interface extending CallbackBase with no members of its own.
 */
package com.rennemex.jfpalpay_v2_ui.support;

public interface StateCallback extends CallbackBase {
}
