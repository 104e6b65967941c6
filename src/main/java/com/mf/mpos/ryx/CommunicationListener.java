/*
 * Callbacks a reader session raises: reader present or gone, KSN read, waiting for or inserted
 * card, timeout, cancel, coded errors and card data.
 */
package com.mf.mpos.ryx;

/**
 * Hears CommandController's progress, results and failures.
 */
public interface CommunicationListener {
	void OnDevicePresent();

	void onDeviceUnPresent();

	void OnGetKsn(String ksn);

	void OnWaitingcard();

	void OnIcinsert();

	void onCancleStatEmvSwiper();

	void OnTimeout();

	void onError(int code, String message);

	void OnReadCard(CommandReturn cr);

	void OnGetCardNoExpiryDate(String pan, String expiryDate);
}
