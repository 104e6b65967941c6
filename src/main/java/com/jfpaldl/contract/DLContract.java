package com.jfpaldl.contract;

import android.content.Context;
import android.content.Intent;

/**
 * The contract between the host and its plug-ins: a reader plug-in implements VendorAdapter and an
 * NFC plug-in NfcTaskCallback; the host hands them its SwipeCardTaskCallback and NfcListener.
 */
public interface DLContract {

    interface SwipeTaskImpl {

        /** Built by reflection with (Context, String deviceTypeName, SwipeCardTaskCallback). */
        interface VendorAdapter {
            void connect(String mac);

            void swipeCard(String input, String money, byte[] data);

            void stopSwipe();

            void disconnectSwipe();

            boolean isHasBlueTooth();

            boolean isHasKeyBoard();

            boolean requestQRcodePayResult(String arg0, int arg1);

            boolean showQRcode(String amount, String code, int timeout);
        }

        interface SwipeCardTaskCallback {
            void onBluetoothBounded();

            void onBluetoothBounding();

            void onConnectTimeout();

            void onDecodeCompleted(String icSerialNo, String sn, String swipeData, int swipeType,
                                   int ksnIndex, int workingKeyIndex, String randomNum,
                                   String ksn, String initVector,
                                   String customData, String mac, String terminalMacKey,
                                   String emvData, boolean supportPinpad, String encryptedPinBlock,
                                   String hbc, String deviceType, String realDeviceType,
                                   String swiperAD5);

            void onDecodeError(int decodeError);

            void onDecodingStart();

            void onDetectIC();

            void onDetectTrack();

            void onError(int err, String message);

            void onGetKsnCompleted(String ksn);

            void onICResponse(int errorCode, byte[] atr, byte[] atrs);

            void onInterrupted();

            void onSwipeCardTimeout();

            void onTradeCancel();

            void onWaitingForCardSwipe();
        }
    }

    interface NFCTaskImpl {

        /** Built by reflection with no arguments. */
        interface NfcTaskCallback {
            /** -1 when the phone has no NFC. */
            int isSupportNfc(Context context);

            /** 1 when NFC is off, else 0. */
            int openNfc(Context context);

            void disableNFC(Context context);

            /** money has 12 digits. */
            void nfcReadCard(Intent intent, String pwd, String money, String waterNo, NfcListener listener);
        }

        interface NfcListener {
            void UI(String content);

            void completed(Object... encryStr);
        }
    }
}
