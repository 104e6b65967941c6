package com.zaldalia.lib.inter;

import swiper.sdk.core.callback.DeviceStateListener;
import app.emv.sdk.model.LtvEntry;
import app.emv.core.Config;
import app.emv.core.PacketUtil;
import swiper.sdk.core.swipe.BlueManager;
import swipe.SwipeSendManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.zaldalia.lib.inter.constant.ErrorCode;
import com.zaldalia.lib.inter.constant.ResultCode;
import com.zaldalia.lib.inter.listener.IDCSwiperCtrlListener;
import com.zaldalia.lib.model.DcBlueDevice;
import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DCSwiperCtrl {

    public static BlueManager mBlueManager;

    public static int mBlueReconnectTimes;
    public static IDCSwiperCtrlListener mSwipeListener;
    public static List<DcBlueDevice> list = new CopyOnWriteArrayList<>();
    public static boolean isTransfer;
    public static Map<String, String> cardInfos;
    public final int REQUEST_CODE_BATCH = 100;
    public final int REQUEST_CODE_LOCATION = 99;
    public String mBlueDevAddress;
    public long mBlueConnectTimeout;
    public List<String> mPermissionList = new ArrayList<>();
    public Context mContext;
    public int m_transType = 0;
    public String m_amount = "";
    public char m_cardType = 0;
    public static Map<String, String> resMap;
    public static String recMac = "";
    public static boolean isLoadKey;
    public static String pin = "";
    public static boolean isShutDown;
    public static Handler normalHandler = new NormalHandler();
    public static Handler errorHandler = new ErrHandler();

    private static class NormalHandler extends Handler {
        public NormalHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            DCLogUtils.showLogD("正常流程：" + msg.what);
            switch (msg.what) {
                case ResultCode.STATE_ENC_PINBLOCK_TRANSMIT_RESULT:
                    isTransfer = false;
                    DCLogUtils.showLogD("mSwipeListener==null?" + (mSwipeListener == null));
                    if (mSwipeListener != null) {
                        mSwipeListener.onReturnPinBlock(pin);
                        return;
                    }
                    return;
                case ResultCode.STATE_CALCMAC_TRANSMIT:
                    isTransfer = false;
                    DCLogUtils.showLogD("mSwipeListener==null?" + (mSwipeListener == null));
                    if (mSwipeListener != null) {
                        mSwipeListener.onReturnCalcMac(recMac);
                        return;
                    }
                    return;
                case ResultCode.STATE_LOAD_MAINKEY_TRANSMIT_RESULT:
                    isTransfer = false;
                    DCLogUtils.showLogD("mSwipeListener==null?" + (mSwipeListener == null));
                    if (mSwipeListener != null) {
                        mSwipeListener.onImportMainKey(isLoadKey);
                        return;
                    }
                    return;
                case ResultCode.STATE_LOAD_WORKKEY_TRANSMIT:
                    isTransfer = false;
                    DCLogUtils.showLogD("mSwipeListener==null?" + (mSwipeListener == null));
                    if (mSwipeListener != null) {
                        mSwipeListener.onImportWorkingKey(isLoadKey);
                        return;
                    }
                    return;
                case ResultCode.STATE_GET_CARD_NUMBER_RESULT:
                    isTransfer = false;
                    DCLogUtils.showLogD("mSwipeListener==null?" + (mSwipeListener == null));
                    if (mSwipeListener != null) {
                        mSwipeListener.onReturnCardInfo(cardInfos);
                        return;
                    }
                    return;
                case ResultCode.STATE_PRESSCANCLE:
                    if (mSwipeListener != null) {
                        mSwipeListener.onPressCancelKey();
                        return;
                    }
                    return;
                case ResultCode.STATE_SCAN_SUCCESS:
                    if (mSwipeListener != null) {
                        mSwipeListener.onDeviceListRefresh(list);
                        return;
                    }
                    return;
                case ResultCode.STATE_GET_Shutdown:
                    isTransfer = false;
                    DCLogUtils.showLogD("mSwipeListener==null?" + (mSwipeListener == null));
                    if (mSwipeListener != null) {
                        return;
                    }
                    // without a listener, continues into the device info branch
                case ResultCode.STATE_GET_DERVICE_INFO:
                    isTransfer = false;
                    DCLogUtils.showLogD("mSwipeListener==null?" + (mSwipeListener == null));
                    if (mSwipeListener != null) {
                        mSwipeListener.onReturnDeviceInfo(resMap);
                        return;
                    }
                    return;
                case ResultCode.STATE_SCAN_OVER:
                    if (mSwipeListener != null) {
                        mSwipeListener.onDeviceScanStopped();
                        return;
                    }
                    return;
                case ResultCode.STATE_SCAN_ING:
                    if (mSwipeListener != null) {
                        mSwipeListener.onDeviceScanning();
                        return;
                    }
                    return;
                case ResultCode.STATE_GET_QRCODE_INFO:
                    isTransfer = false;
                    DCLogUtils.showLogD("mSwipeListener==null?" + (mSwipeListener == null));
                    return;
                case ResultCode.STATE_CONNECT_SUCCESS:
                    if (mSwipeListener != null) {
                        mSwipeListener.onDeviceConnected();
                        return;
                    }
                    return;
                case ResultCode.STATE_CONNECT_FAIL:
                    isTransfer = false;
                    if (mSwipeListener != null) {
                        mSwipeListener.onDeviceConnectedFailed();
                        return;
                    }
                    return;
                case ResultCode.STATE_NO_CONNECTED:
                    isTransfer = false;
                    if (mSwipeListener != null) {
                        mSwipeListener.onWaitingForDevice();
                        return;
                    }
                    return;
                case ResultCode.STATE_DISCONNECTED:
                    isTransfer = false;
                    if (mSwipeListener != null) {
                        mSwipeListener.onDeviceDisconnected();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    private static class ErrHandler extends Handler {
        public ErrHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            String str = "错误流程：" + msg.what + "," + ErrorCode.obtainErrMsg(msg.what);
            DCLogUtils.showLogD(str);
            if (ResultCode.STATE_PRESSCANCLE == msg.what) {
                normalHandler.sendEmptyMessage(ResultCode.STATE_PRESSCANCLE);
                return;
            }
            if (mSwipeListener != null) {
                mSwipeListener.onError(msg.what);
            }
            isTransfer = false;
        }
    }

    public DCSwiperCtrl(Context context) {
        this.mContext = context;
        DCLogUtils.showLogE("DCSwipeCtrl,context=" + this.mContext);
        setSupportBle(!Config.classicBluetoothOnly && Build.VERSION.SDK_INT >= 18);
        if (mBlueManager == null) {
            DCLogUtils.showLogD("create mBlueManager");
            mBlueManager = BlueManager.create(this.mContext, new DeviceStateListener() {
                public void deviceNoConnect() {
                    if (normalHandler != null) {
                        normalHandler.sendEmptyMessage(ResultCode.STATE_NO_CONNECTED);
                    }
                }

                @Override
                public void conDeviceState(int state, DcBlueDevice device) {
                    DCLogUtils.showLogD("con state::" + state + ",mBlueReconnectTimes::" + mBlueReconnectTimes + ",isSupportBle::" + Config.supportBle + ",isSupportAutoSwitch::" + Config.supportAutoSwitch);
                    if (state == 0) {
                        // first failure on a dual-mode device: retry once in the other Bluetooth mode
                        if (mBlueReconnectTimes == 0 && Config.supportBle && Config.supportAutoSwitch) {
                            DCLogUtils.showLogD("蓝牙模式切换连接");
                            if (Config.useBle) {
                                setCtlInUseBLE(false);
                            } else {
                                setCtlInUseBLE(true);
                            }
                            mBlueReconnectTimes++;
                            DCLogUtils.showLogD("直接连接");
                            connectDevice(mBlueDevAddress, 10);
                            return;
                        }
                        DCLogUtils.showLogD("蓝牙连接失败");
                        mBlueReconnectTimes = 0;
                        if (normalHandler == null) {
                            return;
                        }
                        normalHandler.sendEmptyMessage(ResultCode.STATE_CONNECT_FAIL);
                    } else if (state == 1) {
                        mBlueReconnectTimes = 0;
                        if (normalHandler == null) {
                            return;
                        }
                        normalHandler.sendEmptyMessage(ResultCode.STATE_CONNECT_SUCCESS);
                    } else {
                        mBlueReconnectTimes = 0;
                        if (normalHandler == null) {
                            return;
                        }
                        normalHandler.sendEmptyMessage(ResultCode.STATE_DISCONNECTED);
                    }
                }

                @Override
                public void scanDeviceState(int state, DcBlueDevice device) {
                    DCLogUtils.showLogD("scan state::" + state);
                    if (state == 1) {
                        changeList();
                        if (mBlueReconnectTimes == 1) {
                            int j = 0;
                            int size = list.size();
                            while (j < size) {
                                String address = list.get(j).getAddress();
                                if (mBlueDevAddress.equals(address)) {
                                    DCLogUtils.showLogD("找到了同Mac不同模式的设备");
                                    stopScan();
                                    connectDevice(mBlueDevAddress, mBlueConnectTimeout);
                                    return;
                                }
                                j++;
                            }
                            return;
                        }
                        if (normalHandler == null) {
                            return;
                        }
                        normalHandler.sendEmptyMessage(ResultCode.STATE_SCAN_SUCCESS);
                    } else if (state == 0) {
                        if (normalHandler == null) {
                            return;
                        }
                        normalHandler.sendEmptyMessage(ResultCode.STATE_SCAN_OVER);
                    } else if (state != 2) {
                        if (state == 3 && errorHandler != null) {
                            errorHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_locate);
                        }
                    } else if (mBlueReconnectTimes == 1) {
                        mBlueReconnectTimes = 0;
                        if (normalHandler == null) {
                            return;
                        }
                        normalHandler.sendEmptyMessage(ResultCode.STATE_CONNECT_FAIL);
                    } else {
                        if (normalHandler == null) {
                            return;
                        }
                        normalHandler.sendEmptyMessage(ResultCode.STATE_SCAN_OVER);
                    }
                }
            });
        }
    }

    private final void setCtlInUseBLE(boolean is) {
        Config.useBle = is && Build.VERSION.SDK_INT >= 18;
    }

    private final void setCtlBlueAutoSwitch(boolean is) {
        Config.supportAutoSwitch = is && Build.VERSION.SDK_INT >= 18;
    }

    private final void changeList() {
        try {
            list.clear();
            if (mBlueManager != null) {
                List<DcBlueDevice> blDevices = mBlueManager.getDevices();
                for (DcBlueDevice dev : blDevices) {
                    DCLogUtils.showLogE("address::" + dev.getAddress());
                    list.add(dev);
                }
            }
        } catch (Exception e) {
            DCLogUtils.showLogE(e.getMessage());
            e.printStackTrace();
        }
    }

    public void resetSwiperController() {
        DCLogUtils.showLogD("......enter resetSwiperController ......" + mBlueManager);
        isTransfer = false;
        list.clear();
        resMap = null;
        mBlueManager.release();
        mBlueManager = null;
        DCLogUtils.showLogD("......enter resetSwiperController finished ......");
    }

    public DcBlueDevice getConnectDevice() {
        return mBlueManager.getConnectedDevice();
    }

    public boolean isConnected() {
        BlueManager blueManager = mBlueManager;
        if (blueManager != null) {
            return blueManager.isConnected();
        }
        DCLogUtils.showLogD("......mBlueManager is null");
        return false;
    }

    public boolean isTransfering() {
        return isTransfer;
    }

    private final void shutDown() {
        DCLogUtils.showLogD("......enter shutDown ......");
        if (checkPOSStatus()) {
            return;
        }
        checkOrderTime();
        new Thread(new Runnable() {
            public void run() {
                DCSwiperCtrl.isTransfer = true;
                DCSwiperCtrl.isShutDown = DCSwiperCtrl.mBlueManager.shutDown(DCSwiperCtrl.errorHandler);
                DCSwiperCtrl.isTransfer = false;
                DCSwiperCtrl.normalHandler.sendEmptyMessage(ResultCode.STATE_GET_Shutdown);
            }
        }).start();
    }

    public void setSwiperListener(IDCSwiperCtrlListener listener) {
        DCLogUtils.showLogD("......enter setSwiperListener ......");
        mSwipeListener = null;
        mSwipeListener = listener;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode != REQUEST_CODE_LOCATION) {
            if (requestCode == REQUEST_CODE_BATCH) {
                boolean isPermission = false;
                int i = 0;
                int length = grantResults.length;
                while (true) {
                    if (i >= length) {
                        break;
                    } else if (grantResults[i] == -1) {
                        isPermission = true;
                        break;
                    } else {
                        i++;
                    }
                }
                if (isPermission) {
                    showAlertDialog();
                }
            }
        } else if (grantResults[0] != 0 && Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this.mContext, permissions[0]) != 0) {
            showAlertDialog();
        }
    }

    public void requestPermission(Context context) {
        if (context instanceof Activity) {
            if (isPermissionGranted((Activity) context)) {
                DCLogUtils.showLogD("app need open ACCESS_FINE_LOCATION permission.");
                return;
            }
            return;
        }
        DCLogUtils.showLogD("请求权限位置错误，请在Activity的onCreate()中执行。");
    }

    // Returns true when the location permission was missing and has just been requested.
    private final boolean isPermissionGranted(Activity context) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
            context.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, REQUEST_CODE_LOCATION);
            return true;
        }
        return false;
    }

    public void requestBatchPermission(Context context, String[] permissions) {
        Activity activity = (Activity) context;
        this.mPermissionList.clear();
        for (String str : permissions) {
            if (ContextCompat.checkSelfPermission(context, str) != 0) {
                this.mPermissionList.add(str);
            }
        }
        if (this.mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_BATCH);
        }
    }

    private final void showAlertDialog() {
        new AlertDialog.Builder(this.mContext).setTitle("应用提示").setMessage("已禁用权限，可能会引起蓝牙功能无法使用！请手动授予!").setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                DCSwiperCtrl.onCancelClick(dialogInterface, i);
            }
        }).setNegativeButton("设置", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                DCSwiperCtrl.onSettingsClick(DCSwiperCtrl.this, dialogInterface, i);
            }
        }).show();
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    // Opens the system settings page of this app so the user can grant the permission manually.
    private static void onSettingsClick(DCSwiperCtrl ctrl, DialogInterface dialog, int which) {
        dialog.dismiss();
        Uri packageURI = Uri.parse("package:" + ctrl.mContext.getPackageName());
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
        ctrl.mContext.startActivity(intent);
    }

    public void disconnectDevice() {
        DCLogUtils.showLogD("......enter disconnectDevice ......" + mBlueManager);
        BlueManager blueManager = mBlueManager;
        if (blueManager != null) {
            blueManager.disconnect();
        }
    }

    public void onDestroy() {
        mBlueManager.release();
        mBlueManager = null;
    }

    public void setDebugMode(boolean debug) {
        Config.debugMode = debug;
    }

    public void cancelTrans() {
        DCLogUtils.showLogD("......enter cancelTrans ......");
        BlueManager blueManager = mBlueManager;
        if (blueManager != null) {
            if (!blueManager.isConnected()) {
                normalHandler.sendEmptyMessage(ResultCode.STATE_NO_CONNECTED);
            } else {
                checkOrderTime();
                new Thread(new Runnable() {
                    public final void run() {
                        DCSwiperCtrl.runCancelTrans();
                    }
                }).start();
            }
        }
    }

    private static void runCancelTrans() {
        mBlueManager.cancel();
    }

    public static void setSupportBle(boolean isSupportBle) {
        Config.supportBle = isSupportBle;
    }

    public void connectDevice(String devAddress, long timeout) {
        this.mBlueDevAddress = devAddress;
        this.mBlueConnectTimeout = timeout;
        DCLogUtils.showLogD("......enter connectDevice ......" + mBlueManager);
        if (Config.classicBluetoothOnly || !Config.useBle) {
            setCtlInUseBLE(false);
            setCtlBlueAutoSwitch(false);
        } else {
            DCLogUtils.showLogD("连接类型处理");
            List<DcBlueDevice> blDevs = mBlueManager.getDevices();
            for (DcBlueDevice dev : blDevs) {
                String address = dev.getAddress();
                if (devAddress.equals(address)) {
                    dealScanRecordData(dev.getScanRecord());
                }
            }
        }
        mBlueManager.connect(errorHandler, devAddress, timeout * 1000);
    }

    // Reads the device's Bluetooth mode from the vendor-specific (FF) advertising entry framed by 5A6867 ... A5.
    private final void dealScanRecordData(byte[] scanRecord) {
        List<LtvEntry> ltvList = DCCharUtils.parseLTVStr(scanRecord);
        if (ltvList == null || ltvList.size() == 0) {
            DCLogUtils.showLogE("不支持BLE且不支持切换（外），单模");
            setCtlInUseBLE(false);
            setCtlBlueAutoSwitch(false);
            return;
        }
        for (LtvEntry ltvEntry : ltvList) {
            String value = ltvEntry.getValue();
            String tag = ltvEntry.getTag();
            if ("FF".equalsIgnoreCase(tag) && value.length() >= 8) {
                String substring = value.substring(0, 6);
                if ("5A6867".equalsIgnoreCase(substring)) {
                    String substring2 = value.substring(value.length() - 2);
                    if ("A5".equalsIgnoreCase(substring2)) {
                        String verStr = value.substring(6, 8);
                        if ("02".equalsIgnoreCase(verStr)) {
                            DCLogUtils.showLogE("支持BLE且支持切换，双模");
                            setCtlInUseBLE(true);
                            setCtlBlueAutoSwitch(true);
                        } else if ("03".equalsIgnoreCase(verStr)) {
                            DCLogUtils.showLogE("支持BLE但不支持切换，单模");
                            setCtlInUseBLE(true);
                            setCtlBlueAutoSwitch(false);
                        } else {
                            DCLogUtils.showLogE("不支持BLE且不支持切换（内），假双模");
                            setCtlInUseBLE(false);
                            setCtlBlueAutoSwitch(false);
                        }
                        return;
                    }
                }
            }
        }
        DCLogUtils.showLogE("不支持BLE且不支持切换，单模");
        setCtlInUseBLE(false);
        setCtlBlueAutoSwitch(false);
    }

    public void startScan(String[] namePrefixes, long timeout) {
        boolean z;
        DCLogUtils.showLogD("......enter startScan ......" + mBlueManager);
        List<String> filter = null;
        if (namePrefixes == null || namePrefixes.length == 0) {
            z = false;
        } else {
            z = true;
        }
        if (z) {
            ArrayList<String> mList = new ArrayList<>();
            int length = namePrefixes.length;
            int i = 0;
            while (i < length) {
                String str2 = namePrefixes[i];
                i++;
                mList.add(str2);
            }
            filter = mList;
        }
        normalHandler.sendEmptyMessage(ResultCode.STATE_SCAN_ING);
        mBlueManager.setFilter(filter);
        mBlueManager.startScan(errorHandler, timeout * 1000);
    }

    public void stopScan() {
        DCLogUtils.showLogD("......enter stopScan ......" + mBlueManager);
        BlueManager blueManager = mBlueManager;
        if (blueManager != null) {
            blueManager.stopScan(true);
        }
    }

    private void stopScan(boolean isDisconnect) {
        DCLogUtils.showLogD("......enter stopScan ......" + mBlueManager);
        BlueManager blueManager = mBlueManager;
        if (blueManager != null) {
            blueManager.stopScan(isDisconnect);
        }
    }

    public void startSwiper(int transactionType, String amount, long timeoutSecond) {
        this.m_transType = transactionType;
        if (checkPOSStatus()) {
            return;
        }
        if (amount == null || "".equals(amount)) {
            amount = "0.00";
        }
        this.m_amount = amount;
        checkOrderTime();
        isTransfer = true;
        if (mSwipeListener != null) {
            mSwipeListener.onWaitingForCardSwipe();
        }
        new Thread(new Runnable() {
            public final void run() {
                DCSwiperCtrl.runStartSwiper(DCSwiperCtrl.this, timeoutSecond);
            }
        }).start();
    }

    private static void runStartSwiper(DCSwiperCtrl ctrl, long timeoutSecond) {
        ctrl.readCard(timeoutSecond);
    }

    private final void readCard(long timeoutSecond) {
        try {
            if (mBlueManager != null) {
                Map<String, Integer> cardType = mBlueManager.detectCardType(this.m_transType, this.m_amount, '\u0003', (int) timeoutSecond, errorHandler);
                DCLogUtils.showLogD("startCSwiper end......");
                if (cardType != null && cardType.get("01") != null) {
                    int cardTypeTemp = cardType.get("01").intValue();
                    checkOrderTime();
                    if (cardTypeTemp == 1) {
                        cardInfos = mBlueManager.readCardInfo(errorHandler);
                        if (cardInfos != null) {
                            cardInfos.put("TAG59", get59());
                            this.m_cardType = 1;
                            cardInfos.put("CRADTYPE", "1");
                            cardInfos.put("ICCARDFLAG", "1");
                            normalHandler.sendEmptyMessage(ResultCode.STATE_GET_CARD_NUMBER_RESULT);
                        }
                    } else if (cardTypeTemp == 2) {
                        cardInfos = mBlueManager.readIcCardInfo(this.m_transType, this.m_amount, errorHandler);
                        if (cardInfos != null) {
                            cardInfos.put("TAG59", get59());
                            this.m_cardType = 2;
                            cardInfos.put("CRADTYPE", "0");
                            cardInfos.put("ICCARDFLAG", "2");
                            normalHandler.sendEmptyMessage(ResultCode.STATE_GET_CARD_NUMBER_RESULT);
                        }
                    } else if (cardTypeTemp == 3) {
                        cardInfos = mBlueManager.readRfCardInfo(this.m_transType, this.m_amount, errorHandler);
                        if (cardInfos != null) {
                            cardInfos.put("TAG59", get59());
                            this.m_cardType = 3;
                            cardInfos.put("CRADTYPE", "0");
                            cardInfos.put("ICCARDFLAG", "3");
                            normalHandler.sendEmptyMessage(ResultCode.STATE_GET_CARD_NUMBER_RESULT);
                        }
                    } else if (cardTypeTemp == 4) {
                        normalHandler.sendEmptyMessage(ResultCode.STATE_PRESSCANCLE);
                    }
                }
            } else {
                DCLogUtils.showLogE("startCSwiper... m_blueManager is null");
            }
        } finally {
            isTransfer = false;
        }
    }

    public void getPinBlock(int timeout) {
        DCLogUtils.showLogD("......enter getDeviceInfo ......");
        if (checkPOSStatus()) {
            return;
        }
        pin = "";
        checkOrderTime();
        new Thread(new Runnable() {
            public final void run() {
                DCSwiperCtrl.runGetPinBlock(DCSwiperCtrl.this, timeout);
            }
        }).start();
    }

    private static void runGetPinBlock(DCSwiperCtrl ctrl, int timeout) {
        int cardType;
        if (ctrl.m_cardType == 1) {
            cardType = 1;
        } else {
            cardType = 0;
        }
        isTransfer = true;
        pin = mBlueManager.getPinBlock(cardType, ctrl.m_transType, ctrl.m_amount, timeout, errorHandler);
        isTransfer = false;
        if (!TextUtils.isEmpty(pin)) {
            normalHandler.sendEmptyMessage(ResultCode.STATE_ENC_PINBLOCK_TRANSMIT_RESULT);
        }
    }

    public void encryptPin(String pin1) {
        DCLogUtils.showLogD("......enter getDeviceInfo ......");
        if (checkPOSStatus()) {
            return;
        }
        if (TextUtils.isEmpty(pin1)) {
            errorHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_PARAM);
            return;
        }
        pin = "";
        checkOrderTime();
        new Thread(new Runnable() {
            public final void run() {
                DCSwiperCtrl.runEncryptPin(DCSwiperCtrl.this, pin1);
            }
        }).start();
    }

    private static void runEncryptPin(DCSwiperCtrl ctrl, String pin2) {
        int cardType;
        if (ctrl.m_cardType == 1) {
            cardType = 1;
        } else {
            cardType = 0;
        }
        String dataStr = PacketUtil.makePinBlock(pin2);
        byte[] data = DCCharUtils.hexString2ByteArray(dataStr);
        isTransfer = true;
        pin = mBlueManager.encryptPinBlock(data, cardType, errorHandler);
        isTransfer = false;
        if (!TextUtils.isEmpty(pin)) {
            normalHandler.sendEmptyMessage(ResultCode.STATE_ENC_PINBLOCK_TRANSMIT_RESULT);
        }
    }

    public void importMainKey(String masterKey) {
        DCLogUtils.showLogD("......enter getDeviceInfo ......");
        if (checkPOSStatus()) {
            return;
        }
        int sLen1 = 0;
        byte[] keyData1 = null;
        if (masterKey != null) {
            sLen1 = masterKey.length() / 2;
            keyData1 = DCCharUtils.hexString2ByteArray(masterKey);
        }
        if (sLen1 == 0) {
            errorHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_PARAM);
            return;
        }
        byte[] data = new byte[sLen1];
        if (sLen1 != 0) {
            System.arraycopy(keyData1, 0, data, 0, sLen1);
        }
        checkOrderTime();
        isLoadKey = false;
        new Thread(new Runnable() {
            public final void run() {
                DCSwiperCtrl.runImportMainKey(DCSwiperCtrl.this, data);
            }
        }).start();
    }

    private static void runImportMainKey(DCSwiperCtrl ctrl, byte[] data) {
        isTransfer = true;
        isLoadKey = mBlueManager.loadMainKey(1, data);
        isTransfer = false;
        normalHandler.sendEmptyMessage(ResultCode.STATE_LOAD_MAINKEY_TRANSMIT_RESULT);
    }

    public void importWorkingKey(String dataKey, String pinKey, String macKey) {
        DCLogUtils.showLogD("......enter getDeviceInfo ......");
        if (checkPOSStatus()) {
            return;
        }
        int sLen1 = 0;
        int sLen2 = 0;
        int sLen3 = 0;
        byte[] data1 = null;
        byte[] data2 = null;
        byte[] data3 = null;
        if (!TextUtils.isEmpty(dataKey)) {
            sLen1 = dataKey.length() / 2;
            data1 = DCCharUtils.hexString2ByteArray(dataKey);
        }
        if (!TextUtils.isEmpty(pinKey)) {
            sLen2 = pinKey.length() / 2;
            data2 = DCCharUtils.hexString2ByteArray(pinKey);
        }
        if (!TextUtils.isEmpty(macKey)) {
            sLen3 = macKey.length() / 2;
            data3 = DCCharUtils.hexString2ByteArray(macKey);
        }
        if (sLen3 == 0 && sLen1 == 0 && sLen2 == 0) {
            errorHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_PARAM);
            return;
        }
        byte[] alldata = new byte[(sLen1 + sLen2 + sLen3)];
        if (sLen1 != 0) {
            System.arraycopy(data1, 0, alldata, 0, sLen1);
        }
        if (sLen2 != 0) {
            System.arraycopy(data2, 0, alldata, sLen1, sLen2);
        }
        if (sLen3 != 0) {
            System.arraycopy(data3, 0, alldata, sLen1 + sLen2, sLen3);
        }
        checkOrderTime();
        isLoadKey = false;
        new Thread(new Runnable() {
            public final void run() {
                DCSwiperCtrl.runImportWorkingKey(DCSwiperCtrl.this, alldata, pinKey, macKey);
            }
        }).start();
    }

    private static void runImportWorkingKey(DCSwiperCtrl ctrl, byte[] alldata, String pinKey, String macKey) {
        isTransfer = true;
        isLoadKey = mBlueManager.loadWorkKey(DCCharUtils.showResult16Str(alldata), pinKey, macKey);
        isTransfer = false;
        normalHandler.sendEmptyMessage(ResultCode.STATE_LOAD_WORKKEY_TRANSMIT);
    }

    public void getDeviceInfo() {
        DCLogUtils.showLogD("......enter getDeviceInfo ......");
        if (checkPOSStatus()) {
            return;
        }
        checkOrderTime();
        new Thread(new Runnable() {
            public final void run() {
                DCSwiperCtrl.runGetDeviceInfo();
            }
        }).start();
    }

    private static void runGetDeviceInfo() {
        isTransfer = true;
        resMap = mBlueManager.getDeviceInfo(errorHandler);
        isTransfer = false;
        if (resMap != null) {
            normalHandler.sendEmptyMessage(ResultCode.STATE_GET_DERVICE_INFO);
        }
    }

    public void calcMac(byte[] data) {
        DCLogUtils.showLogD("......enter getDeviceInfo ......");
        if (checkPOSStatus()) {
            return;
        }
        if (data == null || data.length == 0) {
            errorHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_PARAM);
            return;
        }
        recMac = "";
        checkOrderTime();
        new Thread(new Runnable() {
            public final void run() {
                DCSwiperCtrl.runCalcMac(DCSwiperCtrl.this, data);
            }
        }).start();
    }

    private static void runCalcMac(DCSwiperCtrl ctrl, byte[] data) {
        isTransfer = true;
        recMac = mBlueManager.calcMac(data, true, errorHandler);
        isTransfer = false;
        if (!TextUtils.isEmpty(recMac)) {
            normalHandler.sendEmptyMessage(ResultCode.STATE_CALCMAC_TRANSMIT);
        }
    }

    // Returns true (and reports it) when the device is not connected or another command is still running;
    // else marks the device busy at once, so a command issued right after this one is refused.
    private final boolean checkPOSStatus() {
        if (!isConnected()) {
            normalHandler.sendEmptyMessage(ResultCode.STATE_NO_CONNECTED);
            return true;
        } else if (!isTransfer) {
            isTransfer = true;
            return false;
        } else {
            errorHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_TRANSMITING);
            return true;
        }
    }

    // Keeps at least 500 ms between the last command sent and the next one.
    private final void checkOrderTime() {
        long swPeriod = System.currentTimeMillis() - SwipeSendManager.lastSendTime;
        if (swPeriod < 500) {
            SystemClock.sleep(500 - swPeriod);
        }
    }

    private final String get59() {
        try {
            if (!Config.terminalSnRead) {
                String info = getDeviceInfoData();
                Config.terminalSnRead = true;
                if (TextUtils.isEmpty(info)) {
                    Config.terminalSn = "";
                    return "";
                }
                Config.terminalSn = info;
                if (!TextUtils.isEmpty(Config.terminalSn)) {
                    return get59String();
                }
                return "";
            } else if (TextUtils.isEmpty(Config.terminalSn)) {
                return "";
            } else {
                return get59String();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private final String getDeviceInfoData() {
        DCLogUtils.showLogD("......enter getDeviceInfoData ......");
        checkOrderTime();
        isTransfer = true;
        String deviceInfoMsg = mBlueManager.queryDeviceInfo();
        isTransfer = false;
        return deviceInfoMsg;
    }

    private final String get59String() {
        DCLogUtils.showLogD("......enter get59String ......");
        isTransfer = true;
        String tag59 = mBlueManager.queryTag59();
        isTransfer = false;
        return tag59;
    }

    private final void getQRCode(int timeoutSecond) {
        DCLogUtils.showLogD("......enter getQRCode ......");
        if (!checkPOSStatus()) {
            checkOrderTime();
            new Thread(new Runnable() {
                public final void run() {
                    DCSwiperCtrl.runGetQRCode(DCSwiperCtrl.this, timeoutSecond);
                }
            }).start();
        }
    }

    private static void runGetQRCode(DCSwiperCtrl ctrl, int timeoutSecond) {
        isTransfer = true;
        resMap = mBlueManager.getQrCode(timeoutSecond, errorHandler);
        isTransfer = false;
        Map<String, String> map = resMap;
        if (map != null) {
            String qrMsg = map.get("QRCODE");
            if (!TextUtils.isEmpty(qrMsg)) {
                Message msg = normalHandler.obtainMessage();
                msg.what = ResultCode.STATE_GET_QRCODE_INFO;
                msg.obj = qrMsg;
                normalHandler.sendMessage(msg);
            }
        }
    }
}
