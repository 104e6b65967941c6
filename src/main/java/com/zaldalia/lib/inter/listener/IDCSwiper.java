package com.zaldalia.lib.inter.listener;

import android.content.Context;

/**
 * @desc 刷卡主要标准 PBOC
 */
public interface IDCSwiper {

    /**
     * The listener set here receives the results of the calls below, because the methods that talk
     * to the device return void.
     */
    void setM_swiperControllerListener(IDCSwiperCtrlListener m_swiperControllerListener);

    /**
     * 请求权限单个
     */
    void requestPermission(Context context);
    /**
     * 批量权限请求
     */
    void requestBatchPermission(Context context,String[] permission);
    /**
     * 权限处理结果回调 Activity的onRequestPermissionsResult()回调时调用
     * Handle permissions
     * @param requestCode The request code passed in requestPermissions
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED.
     *                     Never null.
     *                     <em>Note: It is possible that the permissions request interaction
     *                     with the user is interrupted. In this case you will receive empty permissions
     *                     and results arrays which should be treated as a cancellation.</em>
     */
    void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults);

    /**
     * 开始扫描蓝牙设备
     * Bluetooth device scanning mode, set filter option.
     * @param namePrefixes String[] to invert filter bluetooth by title
     */
    void startScan(String[] namePrefixes,long scanLongTime);


    void stopScan();


    void disconnectDevice();


    /**
     * Takes a device address, such as one from a scan result, and a connection timeout; success or
     * failure arrives through onDeviceConnected or onDeviceConnectedFailed.
     */
    void connectDevice(String address,long connectLongTime);


    void setDebugMode(boolean bEnable);



    /**
     * 刷卡操作
     * Start transaction.
     * @param swiperTimeout         operation timeout
     */
    void startSwiper(int transType,String amount,long swiperTimeout);


    void cancelTrans();


    void resetSwiperController();


    void importMainKey(String strMainKey);


    /**
     * The working key arrives encrypted and is paired with a check value; success is reported
     * through onImportWorkingKey.
     */
    void importWorkingKey(String strMasterKeyIndex, String strEncryptWorkKey, String strCheckValue);


    void calcMac(byte[] calcData);


    void encryptPin(String pin);


    /**
     * The PIN block is not returned here; it arrives through onReturnPinBlock.
     */
    void getPinBlock(int pinBlockTimeout);


    void  getDeviceInfo();


    boolean isConnected();


    /**
     * Lets callers test for a transfer still in progress before issuing another command.
     */
    boolean isTransfering();

}
