/*
 * Declares eighteen callbacks for the DC reader's side, each returning void, so every result
 * arrives as an argument: a device list, string maps of card or device details, strings for a PIN
 * block and a MAC, booleans for key imports and an int error code.
 */
package com.zaldalia.lib.inter.listener;

import com.zaldalia.lib.model.DcBlueDevice;

import java.util.List;
import java.util.Map;

/**
 * The DC reader's listener: the events of scanning, the link, card reading, keys, PIN and MAC.
 */
public interface DCSwiperListener {

    void onDeviceScanning();

    void onDeviceScanStopped();

    /**
     * The list holds DcBlueDevice entries, each with a name, an address and its scan record.
     */
    void onDeviceListRefresh(List<DcBlueDevice> listMap);

    void onWaitingForDevice();

    void onWaitingForCardSwipe();

    void onNeedInsertICCard();

    void onPressCancelKey();

    void onDeviceConnected();

    void onDeviceConnectedFailed();

    void onDeviceDisconnected();

    void onDetectedCard();

    void onReturnCardInfo(Map<String, String> cardDetailedInfo);

    void onError(int errMsg);

    void onReturnDeviceInfo(Map<String, String> deviceInfo);

    void onReturnPinBlock(String sPinBlock);

    void onImportMainKey(boolean bImportMainKey);

    void onImportWorkingKey(boolean bImportWorkingKey);

    void onReturnCalcMac(String sMacResult);
}
