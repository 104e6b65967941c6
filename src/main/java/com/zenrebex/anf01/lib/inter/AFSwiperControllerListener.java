/*
 * Declares eighteen callbacks, each returning void, through which CAFSwiperController hands scan,
 * link and trade events to the app. Card events carry an AFCardType, whose ordinal is the reader's
 * card code, and results come as string maps, strings or ints.
 */
package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

import java.util.List;
import java.util.Map;

/**
 * What CAFSwiperController reports to the app: scanning, the link, the trade and its results.
 */
public interface AFSwiperControllerListener {

    void onDeviceScanning();

    void onDeviceListRefresh(List<AFBleDevice> devices);

    void onDeviceScanStopped();

    void onDeviceConnected();

    void onDeviceConnectedFailed();

    void onDeviceDisconnected();

    void onWaitingForDevice();

    void onWaitingForCardSwipe();

    /**
     * The card kind comes before any card data is returned.
     */
    void onDetectedCard(AFCardType cardType);

    void onReturnCardInfo(Map<String, String> cardInfo, AFCardType cardType);

    void onNeedInsertICCard();

    void onError(int errorCode);

    void onTimeout();

    void onPressCancleKey();

    void onCancleSwiper();

    void onReturnMoney(String money);

    void onReturnPinBlock(Map<String, String> pinBlock);

    /**
     * The int result is paired with a map of what the card gave back.
     */
    void onPBOCTwo(int result, Map<String, String> cardReturn);
}
