/*
 * Bridges a Bluetooth card-reader SDK to React Native: the @ReactMethod calls drive scanning,
 * connecting, key import, swiping and PIN entry on one shared swiper controller. The controller is
 * built on first use by whichever method runs first, always with the listener field, so every
 * asynchronous SDK callback lands in that listener. Both the listener and the synchronous getters
 * report back to JavaScript through sendEvent on the single "deviceInfo" event, and each payload
 * carries a "name" key that tells the kinds apart. The Bluetooth name that searchData stores on
 * the application is later read by onDeviceListRefresh to choose between sending the device list
 * and auto-connecting.
 */
package com.tordarel.anfu;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.inter.AFCardType;
import com.zenrebex.anf01.lib.inter.AFSwiperControllerListener;
import com.zenrebex.anf01.lib.inter.CAFSwiperController;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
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

public class AnfuSearch extends ReactContextBaseJavaModule  {
    private static final String TAG = "AnfuSearch";
    private List<AFBleDevice> list = new ArrayList<>(); //接收搜索到的设备
    private BluetoothAdapter bluetoothAdapter;//判断是否支持蓝牙设备及开启活动
    /**
     * The one controller instance for this module; each entry point below creates it lazily with
     * the same listener, so call order does not matter for setup.
     */
    private CAFSwiperController m_swiperController=null; //初始化安付sdk
    private Callback mCallback=null;
    public Context mContext; //接收上下文，再获取上下文操作
    private boolean isScanning = false;
    /**
     * Set to true the first time the enable-Bluetooth prompt is shown and not cleared anywhere in
     * this class, so the prompt and its toast appear at most once per module instance.
     */
    private boolean isBlueInfoShow = false;
    /**
     * Holds the chosen device name between searchData and the scan callback, which runs later on
     * the listener.
     */
    private MainApplication application;  //全局application
    /**
     * Passed as-is to startScanDevice as the set of device-name filters for scanning.
     */
    private String[] filter = new String[]{"mPOS","MPOS","mpos","G30"}; //全称需要过滤的安付设备


    public AnfuSearch(ReactApplicationContext reactContext) {
        super(reactContext);

        // Kept as the ReactApplicationContext itself, which is why the later casts to ReactContext
        // in sendEvent calls succeed.
        mContext = reactContext;
        //1、先通过BluetoothAdapter.getDefaultAdapter()方法获取BluetoothAdapter对象
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //安付需要的全局application
        application = ((MainApplication)reactContext.getApplicationContext());
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this returned string.
        return "AnfuSearch";
    }

    @ReactMethod
    public void searchData(String bluetoothName) {
        //保存当前选项的蓝牙设备
        application.setAnfuBluetoothName(bluetoothName);

        /**
         * 6、创建controller进行通讯
         * @{link #AFSwiperControllerListener
         */
        if (m_swiperController == null) {
            // Created after the name is saved, so when scan results come back the listener already
            // sees the current selection.
            m_swiperController = new CAFSwiperController(mContext, listener);
        }

        /**
         * 2、然后使用BluetoothAdapter.isEnabled()确定蓝牙是否开启
         * 3、如果BluetoothAdapter.isEnabled()为false，那么用户需要操作跳转到蓝牙设置界面
         * 4、自蓝牙将被启用，准备就绪， 使用该BluetoothAdapter完成其他相关蓝牙活动。
         */
        if (bluetoothAdapter == null) {
            // getDefaultAdapter returns null when the hardware has no Bluetooth, so no scan is
            // attempted at all.
            Toast.makeText(mContext, "没有找到蓝牙设备", Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()) {
            /**
             * 5、扫描所有匹配过滤器的设备, 连接成功之后需要停止扫描
             */
            Log.e("www","222");
            // Results are not returned here; found devices come back later through
            // onDeviceListRefresh.
            m_swiperController.startScanDevice(filter);
        } else {
            if (!isBlueInfoShow) {
                isBlueInfoShow = true;
                Log.d(TAG, "请先打开蓝牙...");
                Toast.makeText(mContext, "请先打开蓝牙", Toast.LENGTH_SHORT).show();

                /**
                 * 请求系统打开蓝牙并设为可被发现
                 */
                Intent settingsIntent = new Intent(
                        android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                // Requesting discoverability also asks the user to turn Bluetooth on if it is off;
                // the extra asks for 300 seconds.
                settingsIntent.putExtra(android.bluetooth.BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);//持续300秒
                // Needed because the activity is started from an application context rather than
                // from an Activity.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(settingsIntent);
            }
        }
    }

    //发送地址过去直接连接
    @ReactMethod
    public void connectDevice(String address,int timeout){
        if(m_swiperController==null){
            m_swiperController=new CAFSwiperController(mContext,listener);
        }
        // Nothing is returned; the listener's connected and connect-failed handlers are where the
        // outcome is emitted to JavaScript.
        m_swiperController.connectDevice(address, timeout);

    }

    //停止扫描
    @ReactMethod
    public void stopScan(){
        if(m_swiperController==null){
            m_swiperController=new CAFSwiperController(mContext,listener);
        }
        m_swiperController.stopScanDevice();
    }

    //断开连接
    @ReactMethod
    public void stopDevice(){
        if(m_swiperController==null){
            m_swiperController=new CAFSwiperController(mContext,listener);
        }
        m_swiperController.disconnectDevice();
    }

    //获取59域数据解析
    @ReactMethod
    public void getField59() {
        if(m_swiperController==null){
            m_swiperController=new CAFSwiperController(mContext,listener);
        }

        // Read synchronously from the controller, unlike scanning or swiping, so the event is sent
        // before this method returns.
        String field59 = m_swiperController.getField59();
        Log.e("field59","---"+field59);
        if(field59 != null){
            // Each parsed TLV becomes one map entry keyed by tag; if a tag appears twice, the
            // later value replaces the earlier one in the HashMap.
            List<TLV> tlvList = TLVUtils.parseTlvList(field59);
            //把59域每个TLV的值由16进制转为字符串放进map
            Map<String,String> map = new HashMap<String, String>();
            for (TLV tlv : tlvList){
                map.put(tlv.getTag(), TLVUtils.convertHexToString(tlv.getValue()));
            }
            //字符串json解析
            String jsonStr = new Gson().toJson(map);
            //实例化putString的WritableMap传递json数据过去
            WritableMap params = Arguments.createMap();
            params.putString("name", "59域数据");
            params.putString("dataInfo", jsonStr);
            Log.e("ww",jsonStr+"---");

            // Both branches use the same event name and "name" value, so JavaScript tells success
            // from the empty case only by the "59NULL" marker in "dataInfo".
            sendEvent((ReactContext) mContext,"deviceInfo", params);
        }else {
            WritableMap params = Arguments.createMap();
            params.putString("name", "59域数据");
            params.putString("dataInfo", "59NULL");
            Log.e("ww","59域数据为空");
            sendEvent((ReactContext) mContext,"deviceInfo", params);
        }

    }

    //获取ksn
    @ReactMethod
    public void getKsn() {
        if(m_swiperController==null){
            m_swiperController=new CAFSwiperController(mContext,listener);
        }
        // When the controller returns no map, no event is sent; when the map lacks a "KSN" entry,
        // "ksnInfo" is sent as null.
        Map<String, String> deviceInfo= m_swiperController.getDeviceInfo();
        if(deviceInfo!=null){
            String ksn=deviceInfo.get("KSN");
            WritableMap params = Arguments.createMap();
            params.putString("name", "ksn信息");
            params.putString("ksnInfo", ksn);
            sendEvent((ReactContext) mContext,"deviceInfo", params);
        }
    }
    //交易
    @ReactMethod
    public void startSwiper(int tradeType,String date,String time,String amount,int timeout) {
        if(m_swiperController==null){
            m_swiperController=new CAFSwiperController(mContext,listener);
        }
        //按标签号1、2、3设置三个交易参数
        m_swiperController.setTradeParam(1, tradeType);
        m_swiperController.setTradeParam(2, date);
        m_swiperController.setTradeParam(3, time);

        // Card data is emitted later from onReturnCardInfo, not from this method.
        m_swiperController.startPos(amount,timeout);
    }
    //写入工作密钥
    @ReactMethod
    public void writeSessionKey(String pinKey,String trackKey,String macKey){
        boolean isSuccess;
        String message;
        if(m_swiperController==null){
            m_swiperController=new CAFSwiperController(mContext,listener);
        }
        // The SDK takes the MAC key before the track key, which is a different order from this
        // method's own arguments.
        isSuccess=m_swiperController.importSessionKey(pinKey, macKey, trackKey);
        Log.e("www",isSuccess+"--");
        // The boolean from importSessionKey is reduced to one of two fixed message strings sent
        // under "isSuccess".
        if(isSuccess){
           message="签到成功";
        }else message="签到失败";
        WritableMap params = Arguments.createMap();
        params.putString("name", "工作密钥");
        params.putString("isSuccess", message);
        sendEvent((ReactContext) mContext,"deviceInfo", params);

    }

    //加密pin
    @ReactMethod
    public void getPinBlockFromKB(){
        if(m_swiperController==null){
            m_swiperController=new CAFSwiperController(mContext,listener);
        }
        // The encrypted PIN is emitted from onReturnPinBlock rather than returned here.
        m_swiperController.getPinBlock(30);
    }


    //给react native发送数据回调
    public void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // Sends through React Native's DeviceEventEmitter; JavaScript receives the map as the
        // payload of the named event.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }


    /**
     * 监听器
     * 刷卡器抽象类
     */
    private AFSwiperControllerListener listener = new AFSwiperControllerListener() {
        /**
         * 未指定设备名时把搜索到的设备列表发送给页面，
         * 否则连接名称相同的设备
         */
        @Override
        public void onDeviceListRefresh(List<AFBleDevice> devList) {
            Log.e("www",devList.size()+"--");
            Log.d(TAG, "onDeviceListRefresh....");
            //清空list列表上次数据
            list.clear();
            int deviceListSize = devList.size();
            // An empty stored name means the caller wants the list, so every device is copied into
            // the list and sent; any other name triggers a lookup and auto-connect.
            if(application.getAnfuBluetoothName().equals("")){ //直接发送对象过去
                for (int i = 0; i < deviceListSize; i++) {
                    AFBleDevice device =  devList.get(i);
                    list.add(device);
                }
                Gson gson = new Gson();
                // Gson serializes the AFBleDevice objects field by field into a JSON array string
                // under "device".
                String anfuInfo = gson.toJson(list);
                WritableMap params = Arguments.createMap();
                params.putString("device", anfuInfo);
                params.putString("name", "设备信息");

                sendEvent((ReactContext) mContext,"deviceInfo", params);

            }else {  //连接页面上需要的设备

                for (int i = 0; i < deviceListSize; i++) {
                    AFBleDevice device =  devList.get(i);
                    // Matching is exact and case-sensitive; the first device whose name equals the
                    // stored one is connected with a timeout of 20 and the return skips the rest.
                    // With no match nothing is sent to JavaScript.
                    if(device.getDeviceName().equals(application.getAnfuBluetoothName())){
                        m_swiperController.connectDevice(device.getAddress(), 20);
                        return;
                    }

                }
            }


        }

        /**
         * 连接成功
         */
        @Override
        public void onDeviceConnected() {
            Log.d(TAG, "onDeviceConnected....");
            WritableMap params = Arguments.createMap();
            params.putString("name", "连接成功");

            // Only the "name" key is set, so JavaScript detects success by that value alone.
            sendEvent((ReactContext) mContext,"deviceInfo", params);
        }

        //连接失败
        @Override
        public void onDeviceConnectedFailed() {
            Log.d(TAG, "onDeviceConnectedFailed....");
            WritableMap params = Arguments.createMap();
            params.putString("name", "连接失败");
            sendEvent((ReactContext) mContext,"deviceInfo", params);
        }

        //断开连接
        @Override
        public void onDeviceDisconnected() {
            Log.d(TAG, "onDeviceDisconnected....");

        }

        @Override
        public void onWaitingForDevice() {
            Log.d(TAG, "onWaitingForDevice....");
        }

        //等待刷卡
        @Override
        public void onWaitingForCardSwipe() {
            Log.d(TAG, "onWaitingForCardSwipe....");
            WritableMap params = Arguments.createMap();
            params.putString("name", "正在读取卡片信息，请稍等......");
            sendEvent((ReactContext) mContext,"deviceInfo", params);
        }

        //暂时没有用...........
        @Override
        public void onDetectedCard(AFCardType cardType) {

        }

        //刷卡返回的数据
        @Override
        public void onReturnCardInfo(Map<String, String> infoMap, AFCardType cardType) {
            Log.e("www",cardType+"-----");
            Map<String,String> cardInfo = new HashMap<String, String>();
            // Missing keys give null values, and Gson drops null entries by default, so absent
            // fields such as track3 are left out of the JSON.
            cardInfo.put("pan",infoMap.get("CARDNUMBER"));
            String expired = infoMap.get("EXPIRED");
            // Expiry is cut to its first four characters, e.g. "251231" becomes "2512"; values of
            // four characters or fewer are kept whole.
            if(expired.length()>4){
                cardInfo.put("dateExpiration",expired.substring(0,4));

            }else {
                cardInfo.put("dateExpiration",expired);

            }
            cardInfo.put("cardSequenceNumber",infoMap.get("CRDSQN"));
            cardInfo.put("track2",infoMap.get("TRACK2"));
            cardInfo.put("track3",infoMap.get("TRACK3"));
            String posEntryModeCode;
            // Magnetic stripe maps to "1", IC to "2", and any other card type, including
            // contactless, to "3".
            if(cardType == AFCardType.MAGNETIC_CARD){//磁条卡
                posEntryModeCode = "1";
            }else if(cardType == AFCardType.IC_CARD){  //IC卡
                posEntryModeCode = "2";
            }
            else { //NFC 闪付
                posEntryModeCode = "3";
            }
            cardInfo.put("posEntryModeCode",posEntryModeCode);
            Log.e("www",posEntryModeCode+"----");
            // The IC data key is added only when present, so magnetic swipes produce JSON without
            // "ICSystemRelated".
            if(infoMap.get("ICDATA") != null){
                cardInfo.put("ICSystemRelated",infoMap.get("ICDATA"));
            }
            Gson gson = new Gson();
            String anfuCardInfo = gson.toJson(cardInfo);
            WritableMap params = Arguments.createMap();
            params.putString("name", "卡片信息");
            params.putString("cardInfo", anfuCardInfo);
            sendEvent((ReactContext) mContext,"deviceInfo", params);


        }

        //关于Ic卡插入的
        @Override
        public void onNeedInsertICCard() {
            Log.d(TAG, "onNeedInsertICCard....");

        }

        //错误回调
        @Override
        public void onError(int errorCode) {
            WritableMap params = Arguments.createMap();
            params.putString("name", "错误信息");
            // The numeric code is appended to the fixed prefix, e.g. errorCode 5 yields the prefix
            // followed by "5".
            params.putString("message", "错误信息"+errorCode);
            Log.e("www",errorCode+"---");
            sendEvent((ReactContext) mContext,"deviceInfo", params);
            Log.d(TAG, "onError....");

        }

        //设备超时
        @Override
        public void onTimeout() {
            Log.d(TAG, "onTimeout....");
            WritableMap params = Arguments.createMap();
            params.putString("name", "操作超时");
            sendEvent((ReactContext) mContext,"deviceInfo", params);
        }

        //取消交易
       @Override
        public void onPressCancleKey() {
           // Reports a cancel pressed on the reader so JavaScript can end its waiting state.
           WritableMap params = Arguments.createMap();
           params.putString("name", "设备取消交易");
           sendEvent((ReactContext) mContext,"deviceInfo", params);
        }

		// This handler and the other empty ones below send nothing to JavaScript.
		@Override
        public void onReturnMoney(String intoCard) {

        }

		@Override
        public void onDeviceScanning() {
            //设备扫描中
            Log.d(TAG, "onDeviceScanning....");
        }

		@Override
        public void onDeviceScanStopped() {

        }

        @Override
        public void onPBOCTwo(int resultCode, final Map<String,String> resultInfo) {

        }

        @Override
        public void onReturnPinBlock(final Map<String, String> dataInfo) {
            WritableMap params = Arguments.createMap();
            params.putString("name", "加密Pin");
            // Only the "PINBLOCK" entry is forwarded; other entries in dataInfo are ignored.
            params.putString("PinInfo", dataInfo.get("PINBLOCK"));
            sendEvent((ReactContext) mContext,"deviceInfo", params);
        }

		@Override
        public void onCancleSwiper() {

        }
    };


    //重写一个true的方法
    @Override
    public boolean canOverrideExistingModule() {
        // Returning true lets this module replace another one already registered under the same
        // name.
        return true;
    }




}
