/*
 * Bridges a Bluetooth card reader library to React Native JavaScript. Each exposed method forwards
 * a scan, connect, card-read, PIN, KSN or key-import command to a reader controller, and the
 * reader's callbacks come back as events. Each exposed method first obtains the controller lazily
 * and attaches the one listener, so any of them may be the first call from JavaScript. Every
 * listener event that reaches JavaScript is emitted under the single event name deviceInfo, with a
 * name field telling the kinds apart and structured results carried as JSON strings. A device name
 * stored in the application object by searchData decides what a scan result does: with no name the
 * found list is sent up, otherwise the matching device is connected.
 */
package com.tordarel.donglian;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.zaldalia.lib.inter.DCSwiper;
import com.zaldalia.lib.inter.constant.ErrorCode;
import com.zaldalia.lib.inter.listener.IDCSwiper;
import com.zaldalia.lib.inter.listener.IDCSwiperCtrlListener;
import com.zaldalia.lib.model.DcBlueDevice;
import com.zaldalia.lib.util.DCLogUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.tordarel.MainApplication;
import com.tordarel.util.TLV;
import com.tordarel.util.TLVUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DonglianPackage creates one instance for each React context it builds. Between calls from
 * JavaScript it keeps the reader controller, the last scan list and the one-time Bluetooth prompt
 * flag.
 */
public class DonglianSearch extends ReactContextBaseJavaModule {
    private static final String TAG = "AnfuSearch";
    /**
     * Only ever set to true, so the enable-Bluetooth prompt in searchData appears at most once for
     * the life of this module instance.
     */
    private boolean isBlueInfoShow =false;
    /**
     * Shared application object that carries the target device name from searchData to the scan
     * callback, which runs later on the listener.
     */
    private MainApplication application;
    /**
     * Copy of the most recent scan result, cleared and refilled by onDeviceListRefresh before it
     * is serialised for JavaScript.
     */
    private List<DcBlueDevice> list = new ArrayList<>();
    public Context mContext;
    private BluetoothAdapter bluetoothAdapter = null;
    private boolean isScanning;
    /**
     * 读卡器实现接口
     */
    private IDCSwiper m_dcswiperController;
    /**
     * Name filter handed to the controller each time searchData starts a scan.
     */
    private String[] filter = {"MPOS"};
    public DonglianSearch(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        // Null on hardware without Bluetooth; searchData checks for that before it touches the
        // adapter.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The cast requires the host application class to be MainApplication, or construction
        // fails with a ClassCastException.
        application = (MainApplication)reactContext.getApplicationContext();
    }
    /**
     * Returning true lets this module replace another registered native module that uses the same
     * JavaScript name.
     */
    @Override
    public boolean canOverrideExistingModule() {
        //return true if the module is going to override another native module with the same name
        return true;
    }
    /**
     * 读卡器回调监听
     */
    private IDCSwiperCtrlListener m_swiperControllerListener  =new IDCSwiperCtrlListener() {
        // The one listener attached to the controller. The scanning, waiting-for-device, MAC and
        // main-key callbacks only log; the others build a map and emit it to JavaScript.
        @Override
        public void onDeviceScanning() {
            DCLogUtils.showLogD("onDeviceScanning....");
        }
        @Override
        public void onDeviceScanStopped() {
            DCLogUtils.showLogD("onDeviceScanStopped....");
            // The callback carries no reason, so every scan stop, including one from stopScan,
            // reaches JavaScript with the same fixed label.
            Log.e("onDeviceScanStopped","onDeviceScanStopped=====");
            WritableMap event = Arguments.createMap();
            event.putString("name","扫描超时");
            sendEvent((ReactContext)mContext,"deviceInfo",event);

        }

        @Override
        public void onWaitingForCardSwipe() {
            WritableMap event = Arguments.createMap();
            event.putString("name","正在读取卡片信息，请稍等......");
            sendEvent((ReactContext)mContext,"deviceInfo",event);
        }

        @Override
        public void onDeviceListRefresh(List<DcBlueDevice> list) {
            Log.e("www",list.size() + "--");
            // Cleared first so that each refresh replaces the earlier result instead of appending
            // to it.
            DonglianSearch.this.list.clear();
            // No stored name means discovery mode: the whole list goes to JavaScript so the user
            // can pick a device.
            if (application.getDonglianBluetoothName().equals("")) {
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        DcBlueDevice device = list.get(i);
                        DonglianSearch.this.list.add(device);
                    }
                }
                // Gson writes the device objects as a JSON array string; an empty scan yields
                // "[]", and the event is still sent.
                String jsonList = new Gson().toJson(DonglianSearch.this.list);
                Log.e("devices",jsonList + "----");
                WritableMap event = Arguments.createMap();
                event.putString("device",jsonList);
                event.putString("name","设备信息");
                sendEvent((ReactContext)mContext,"deviceInfo",event);
            } else {
                // Connect mode: the first device whose name equals the stored name is connected
                // and the loop stops. With no match, nothing is emitted.
                for (int i = 0; i < list.size(); i++) {
                    DcBlueDevice device = list.get(i);
                    if (application.getDonglianBluetoothName().equals(device.getDeviceName())) {
                        // 20 goes in the same argument slot that connectDevice fills from its
                        // timeout parameter.
                        m_dcswiperController.connectDevice(device.getAddress(), 20);
                        return;
                    }
                }
            }
        }

        @Override
        public void onPressCancelKey() {
            // Calls the base listener's handling before telling JavaScript the transaction was
            // cancelled on the device.
            super.onPressCancelKey();
            WritableMap event = Arguments.createMap();
            event.putString("name","设备取消交易");
            sendEvent((ReactContext)mContext,"deviceInfo",event);

        }

        @Override
        public void onDeviceConnected() {
            WritableMap event = Arguments.createMap();
            event.putString("name","连接成功");
            sendEvent((ReactContext)mContext,"deviceInfo",event);

        }

        @Override
        public void onDeviceConnectedFailed() {
            DCLogUtils.showLogD("onDeviceConnectedFailed....");
            WritableMap event = Arguments.createMap();
            event.putString("name","连接失败");
            sendEvent((ReactContext)mContext,"deviceInfo",event);
        }

        @Override
        public void onDeviceDisconnected() {
            DCLogUtils.showLogD("onDeviceDisconnected....");
            WritableMap event = Arguments.createMap();
            event.putString("name","已断开连接");
            sendEvent((ReactContext)mContext,"deviceInfo",event);
        }

        @Override
        public void onReturnDeviceInfo(Map<String, String> ksnInfo) {
            // The KSN map becomes a JSON object string, so a map with key K and value V arrives as
            // {"K":"V"}.
            String json = new Gson().toJson(ksnInfo);
            WritableMap event = Arguments.createMap();
            event.putString("name","ksn信息");
            event.putString("ksnInfo",json);
            sendEvent((ReactContext)mContext,"deviceInfo",event);
        }

        @Override
        public void onError(int errorCode) {
            Log.e("www",errorCode + "---");
            // The numeric code is turned into message text here; JavaScript gets only the text,
            // and the raw code goes to the log.
            String err = ErrorCode.obtainErrMsg(errorCode);
            WritableMap event = Arguments.createMap();
            event.putString("name","错误信息");
            event.putString("message",err);
            sendEvent((ReactContext)mContext,"deviceInfo",event);
        }

        @Override
        public void onWaitingForDevice() {
            super.onWaitingForDevice();

        }

        @Override
        public void onReturnCardInfo(Map<String, String> readerCardInfo) {
            Map<String,String> data = new HashMap<>();
            Map<String,String> cardInfo = new HashMap<>();
            if (readerCardInfo != null) {
                String tag59 = readerCardInfo.get("TAG59");
                // Only a TAG59 value that starts with 4132 is parsed. The first 10 characters are
                // then skipped, so a 30-character value leaves a 20-character TLV string.
                if (tag59 != null && tag59.substring(0, 4).equals("4132")) {
                    String tlvString = tag59.substring(10, tag59.length());
                    Log.e("zzz", tlvString);
                    if (tlvString != null) {
                        List<TLV> tlvList = TLVUtils.parseDonglianTlvList(tlvString);
                        // The first parsed entry is dropped and never reaches the data map.
                        tlvList.remove(0);
                        for (TLV tlv : tlvList) {
                            // The addition happens before string conversion: tag "1" gives 1 + 3 =
                            // 4, then "04"; tag "10" gives 13, then "013".
                            String tag =  Integer.parseInt(tlv.getTag())+ 3 +"";
                            tag = "0" + tag;
                            String value = TLVUtils.convertHexToString(tlv.getValue());
                            data.put(tag, value);
                        }
                    }
                }
                // These three fields are copied whatever the entry flag says.
                cardInfo.put("pan",readerCardInfo.get("CARDNUMBER"));
                cardInfo.put("dateExpiration",readerCardInfo.get("EXPIRED"));
                cardInfo.put("track2",readerCardInfo.get("TRACK2"));
                // Flag 1 sets only the entry mode; flags 2 and 3 also copy the card sequence
                // number. Any other flag leaves both keys out.
                if ("1".equals(readerCardInfo.get("ICCARDFLAG"))) {
                    cardInfo.put("posEntryModeCode","1");
                } else if ("2".equals(readerCardInfo.get("ICCARDFLAG"))) {
                    cardInfo.put("cardSequenceNumber",readerCardInfo.get("CRDSQN"));
                    cardInfo.put("posEntryModeCode","2");
                } else if("3".equals(readerCardInfo.get("ICCARDFLAG"))) {
                    cardInfo.put("posEntryModeCode","3");
                    cardInfo.put("cardSequenceNumber",readerCardInfo.get("CRDSQN"));
                }
                if (readerCardInfo.get("ICDATA") != null) {
                    cardInfo.put("ICSystemRelated",readerCardInfo.get("ICDATA"));
                }
                // Both maps go up as JSON strings; dataInfo is "{}" when TAG59 is absent or does
                // not start with 4132.
                String cardInfoString = new Gson().toJson(cardInfo);
                String dataInfoString = new Gson().toJson(data);
                Log.e("www",dataInfoString);
                WritableMap event = Arguments.createMap();
                event.putString("name","卡片信息");
                event.putString("cardInfo",cardInfoString);
                event.putString("dataInfo",dataInfoString);
                sendEvent((ReactContext)mContext,"deviceInfo",event);
            }
        }

        @Override
        public void onReturnPinBlock(String pinBlock) {
            // Gson turns a plain String into a quoted JSON string, so ABC arrives as "ABC" with
            // the quotes, and JavaScript must parse it.
            String json = new Gson().toJson(pinBlock);
            WritableMap event = Arguments.createMap();
            event.putString("name","加密Pin");
            event.putString("PinInfo",json);
            sendEvent((ReactContext)mContext,"deviceInfo",event);
        }

        @Override
        public void onReturnCalcMac(String calcMac) {
            DCLogUtils.showLogD("onReturnCalcMac...." + calcMac);
        }

        @Override
        public void onImportMainKey(boolean bSuccess) {
            DCLogUtils.showLogD("onImportMainKey....是否成功" + bSuccess);
        }

        @Override
        public void onImportWorkingKey(boolean bSuccess) {
            String status;
            // The outcome reaches JavaScript as one of two text labels, not as a boolean.
            if (bSuccess) {
                status = "签到成功";
            } else {
                status = "签到失败";
            }
            WritableMap event = Arguments.createMap();
            event.putString("name","工作密钥");
            event.putString("isSuccess",status);
            sendEvent((ReactContext)mContext,"deviceInfo",event);

        }
    };

    /**
     * 停止搜索
     */
    @ReactMethod
    public void stopScan() {
        // The same lazy setup opens every exposed method, so the listener is attached whichever
        // method JavaScript calls first.
        if (m_dcswiperController == null) {
            m_dcswiperController = DCSwiper.getInstance(mContext);
            m_dcswiperController.setM_swiperControllerListener(m_swiperControllerListener);
        }
        m_dcswiperController.stopScan();
    }
    /**
     * 搜索蓝牙
     * @param data
     */
    @ReactMethod
    public void searchData(String data) {
        // Stored before any check, so a name given while Bluetooth is off still decides what a
        // later scan result does.
        application.setDonglianBluetoothName(data);
        if (m_dcswiperController == null) {
            m_dcswiperController = DCSwiper.getInstance(mContext);
            m_dcswiperController.setM_swiperControllerListener(m_swiperControllerListener);
        }
        if (bluetoothAdapter == null) {
            Toast.makeText(mContext, "没有找到蓝牙设备", Toast.LENGTH_LONG).show();
            return;
        }
        // A scan starts only when Bluetooth is on; results arrive through onDeviceListRefresh and
        // the end through onDeviceScanStopped.
        if (bluetoothAdapter.isEnabled()) {
            Log.e("www","1111");
            m_dcswiperController.startScan(filter, 30);
        } else {
            if (!isBlueInfoShow) {
                isBlueInfoShow = true;
                //请先打开蓝牙
                DCLogUtils.showLogD("请先打开蓝牙...");
                Toast.makeText(mContext, "请先打开蓝牙", Toast.LENGTH_SHORT).show();
                // Requests discoverable mode for 300 seconds. No scan starts on this path, so
                // JavaScript has to call searchData again once Bluetooth is on.
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必须要这个，否者报错
                mContext.startActivity(discoverableIntent);
            }
        }
    }

    /**
     * 连接
     * @param address
     * @param timeout
     */
    @ReactMethod
    public void connectDevice(String address,int timeout) {
        if (m_dcswiperController == null) {
            m_dcswiperController = DCSwiper.getInstance(mContext);
            m_dcswiperController.setM_swiperControllerListener(m_swiperControllerListener);
        }
        // The outcome comes back through onDeviceConnected or onDeviceConnectedFailed, not as a
        // return value.
        m_dcswiperController.connectDevice(address, timeout);
    }
    /**
     * 停止连接
     */
    @ReactMethod
    public void stopDevice() {
        if (m_dcswiperController == null) {
            m_dcswiperController = DCSwiper.getInstance(mContext);
            m_dcswiperController.setM_swiperControllerListener(m_swiperControllerListener);
        }
        // Completion is reported through onDeviceDisconnected.
        m_dcswiperController.disconnectDevice();
    }
    /**
     * 刷卡交易
     */
    @ReactMethod
    public void startSwiper(int type,String money,int outTime) {
        Log.e("www",money + "---");
        if (m_dcswiperController == null) {
            m_dcswiperController = DCSwiper.getInstance(mContext);
            m_dcswiperController.setM_swiperControllerListener(m_swiperControllerListener);
        }
        // Card data arrives through onReturnCardInfo, and a press of the cancel key on the device
        // arrives through onPressCancelKey.
        m_dcswiperController.startSwiper(type, money, outTime);
    }

    /**
     * PIN加密获取
     */
    @ReactMethod
    public void getPinBlockFromKB() {
        if (m_dcswiperController == null) {
            m_dcswiperController = DCSwiper.getInstance(mContext);
            m_dcswiperController.setM_swiperControllerListener(m_swiperControllerListener);
        }
        // The encrypted PIN comes back through onReturnPinBlock.
        m_dcswiperController.getPinBlock(30);
    }
    /**
     * 获取ksn
     */
    @ReactMethod
    public void getKsn() {
        if (m_dcswiperController == null) {
            m_dcswiperController = DCSwiper.getInstance(mContext);
            m_dcswiperController.setM_swiperControllerListener(m_swiperControllerListener);
        }
        // The device details come back through onReturnDeviceInfo as the ksnInfo JSON string.
        m_dcswiperController.getDeviceInfo();
    }

    /**
     * 工作密钥
     */
    @ReactMethod
    public void writeSessionKey(String curIndex,String checkValue, String sessionKey) {
        Log.e("ww",curIndex + "---" + checkValue);
        // Inserts sixteen F characters after the first sixteen characters, so a 32-character key
        // becomes 48 characters, with the original second half moved to the end.
        sessionKey = sessionKey.substring(0,16) + "FFFFFFFFFFFFFFFF" + sessionKey.substring(16,sessionKey.length());
        if (m_dcswiperController == null) {
            m_dcswiperController = DCSwiper.getInstance(mContext);
            m_dcswiperController.setM_swiperControllerListener(m_swiperControllerListener);
        }
        // The result is reported through onImportWorkingKey as a success or failure label.
        m_dcswiperController.importWorkingKey(curIndex, sessionKey, "");
    }





    /**
     * Emits on the JavaScript device event emitter of the given context. The listener always
     * passes mContext cast to ReactContext, which holds because it comes from the constructor's
     * ReactApplicationContext.
     */
    public void sendEvent(ReactContext reactContext,
                          String eventName,
                          @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
    /**
     * The name JavaScript uses to reach this module; its capitalisation differs from the class
     * name.
     */
    @Override
    public String getName() {
        return "DongLianSearch";
    }

}
