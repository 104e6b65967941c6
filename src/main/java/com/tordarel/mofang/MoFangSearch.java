/*
 * Exposes a React Native module that lets JavaScript find, connect to and drive a Bluetooth card
 * terminal through the static Controler API. searchData stores a name filter in MainApplication,
 * registers a BluetoothReceiver and starts discovery. The receiver then either reports found
 * devices to JavaScript or connects to the one whose name matches the filter. The other bridge
 * methods each start a thread that makes one Controler call. Every result goes back as a
 * "deviceInfo" event whose "name" key tells the kinds apart, so JavaScript listens on that one
 * event.
 */
package com.tordarel.mofang;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.GetTusnInfoResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.util.Misc;
import com.tordarel.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the discovered-device list and the receiver between bridge calls, and BluetoothReceiver
 * reads both.
 */
public class MoFangSearch extends ReactContextBaseJavaModule{

    public Context mContext;
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth.
     */
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Devices collected during the current search, emptied by each searchData call and read by
     * findBluetoothDevice to skip repeated broadcasts.
     */
    private List<DeviceEntity> list = new ArrayList<DeviceEntity>();
    /**
     * Null whenever no receiver is registered.
     */
    private BluetoothReceiver br;
    /**
     * Holds the Bluetooth name filter that searchData writes and the receiver reads.
     */
    private MainApplication application;
    public MoFangSearch(ReactApplicationContext reactContext){
        super(reactContext);
        this.mContext = reactContext;
        // The app's Application must be a MainApplication, or this cast throws while the module is
        // being built.
        this.application = (MainApplication)reactContext.getApplicationContext();
    }

    /**
     * Listens for found devices and for adapter state changes, which the receiver uses to restart
     * discovery once Bluetooth is on.
     */
    private void registerReceiver() {
        try {
            br = new BluetoothReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // A registration failure is swallowed, leaving br set but not registered.
            mContext.registerReceiver(br, filter);

        } catch (Exception e) {

        }
    }

    private void unregisterReceiver() {
        if (br != null) {
            try {
                mContext.unregisterReceiver(br);
            } catch (Exception e) {

            }
        }
        // Cleared even when unregistering throws, so a later call does not try again on the same
        // object.
        br = null;
    }

    /**
     * Linear scan that returns the index of the first entry with an equal address, or -1 when
     * there is none.
     */
    private int findBluetoothDevice(String address, List<DeviceEntity> devices) {
        for (int i = 0; i < devices.size(); i++) {

            if (devices.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the event through the JS device event emitter, where listeners subscribe by eventName.
     * Params may be null.
     */
    public void sendEvent(ReactContext reactContext,String eventName,@Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName,params);
    }

    /**
     * An empty bluetoothName selects listing mode, and any other value selects auto-connect to the
     * device with exactly that name.
     */
    @ReactMethod
    public void searchData(String bluetoothName) {
        //蓝牙绑定的名称
        application.setMofangBluetoothName(bluetoothName);
        // The receiver of an earlier search is unregistered before a new one is registered.
        unregisterReceiver();
        registerReceiver();
        // enable() is asynchronous: while the adapter is still off, startDiscovery below fails,
        // and the receiver starts discovery once the adapter is on.
        btAdapter.enable();
        // The list is cleared after the receiver is registered, so duplicate checks start from an
        // empty list.
        list.clear();
        if(btAdapter.isDiscovering())
            btAdapter.cancelDiscovery();
        btAdapter.startDiscovery();
    }

    //连接设备
    @ReactMethod
    public void connectDevice(final String mac){
        // Disconnects any current terminal first, so at most one connection is held. The result
        // comes back only as a "deviceInfo" event.
        Log.e("www",mac);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread, so the bridge call returns at once.
                if(Controler.posConnected()){
                    Controler.disconnectPos();
                }

                if (Controler.connectPos(mac).bConnected) {
                    WritableMap params = Arguments.createMap();
                    params.putString("name","连接成功");
                    sendEvent((ReactContext) mContext,"deviceInfo",params);
                } else {
                    WritableMap params = Arguments.createMap();
                    params.putString("name","连接失败");
                    sendEvent((ReactContext) mContext,"deviceInfo",params);
                }
            }
        }).start();
    }
    //停止搜索
    @ReactMethod
    public void stopScan(){
        // The null check covers devices with no Bluetooth adapter.
        if(btAdapter != null){
            btAdapter.cancelDiscovery();
            unregisterReceiver();
        }
    }

    //获取ksn
    @ReactMethod
    public void getKsn(){
        // Reads the terminal info and sends its sn field under "ksnInfo". No event is sent when
        // the read returns null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReadPosInfoResult readPosInfoResult = Controler.ReadPosInfo();
                if (readPosInfoResult != null) {
                    String ksn = readPosInfoResult.sn;
                    WritableMap params = Arguments.createMap();
                    params.putString("ksnInfo",ksn);
                    params.putString("name","ksn信息");

                    sendEvent((ReactContext) mContext,"deviceInfo",params);
                }
            }
        }).start();
    }

    //获取field21区域
    @ReactMethod
    public void getField21(final String pan){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The three TUSN fields go into a map under keys "05", "06" and "07", next to a
                // fixed "04" entry. Gson turns the map into a JSON string sent as "dataInfo".
                // HashMap order is not fixed, so readers should look up entries by key.
                GetTusnInfoResult getTusnInfoResult = Controler.GetTusnInfo(pan);
                String random = getTusnInfoResult.random;
                String sndata = getTusnInfoResult.sndata;
                String tusn = getTusnInfoResult.tusn;
                Map map = new HashMap();
                map.put("04","03");
                map.put("05",tusn);
                map.put("06",random);
                map.put("07",sndata);
                Gson gson = new Gson();
                String data = gson.toJson(map);

                WritableMap params = Arguments.createMap();
                params.putString("name","21域数据");
                params.putString("dataInfo",data);
                Log.e("ww",data+"---");
                sendEvent((ReactContext) mContext,"deviceInfo",params);
            }
        }).start();
    }

    //退出设备
    @ReactMethod
    public void stopDevice(){
        // Disconnects on a background thread and sends no event.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Controler.disconnectPos();
            }
        }).start();
    }

    //加密工作秘钥
    @ReactMethod
    public void writeSessionKey(final String code,final String track,final String pinCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The order code, track, pinCode decides the byte layout. The concatenated string
                // is converted by Misc.asc2hex, and its full length is loaded into key index 0 as
                // a DOUBLEMAG work key. One success or failure event follows.
                String keys = code+track+pinCode;
                byte[] keyBytes = Misc.asc2hex(keys);

                boolean result = Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLEMAG, keyBytes, keyBytes.length).loadResult;

                if(result){
                    WritableMap params = Arguments.createMap();
                    params.putString("isSuccess","签到成功");
                    params.putString("name","工作密钥");
                    sendEvent((ReactContext) mContext,"deviceInfo",params);
                }else {
                    WritableMap params = Arguments.createMap();
                    params.putString("isSuccess","签到失败");
                    params.putString("name","工作密钥");
                    sendEvent((ReactContext) mContext,"deviceInfo",params);
                }
            }
        }).start();
    }

    //刷卡
    @ReactMethod
    public void startSwiper(final int transType,final String money ,final int timeOut){
        // Builds a ReadCardParam, runs the blocking ReadCard call on this thread, and turns the
        // outcome into exactly one event, or none when communication fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReadCardParam readCardParam = new ReadCardParam();
                readCardParam.setAllowfallback(true);
                // money must be a decimal integer string; anything else is reported as an error.
                try {
                    // Long.parseLong also accepts a leading minus sign, for example "-5".
                    readCardParam.setAmount(Long.parseLong(money));
                } catch (NumberFormatException e) {
                    WritableMap params = Arguments.createMap();
                    params.putString("name","错误信息");
                    params.putString("message","金额格式错误");
                    sendEvent((ReactContext) mContext,"deviceInfo",params);
                    return;
                }
                readCardParam.setPinInput((byte)0);
                readCardParam.setPinMaxLen((byte)6);//如果输入密码，密码最大长度
                // The cast keeps only the low byte: a timeout of 200 becomes -56, and 256 becomes
                // 0.
                readCardParam.setCardTimeout((byte)timeOut);
                readCardParam.setMposFourthLineContent("FourthLine Content");

                readCardParam.setRequireReturnCardNo((byte) 1);
                //交易类型
                switch (transType){
                    case 0:
                        readCardParam.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
                        break;
                }

                // The listener lets JavaScript show progress while ReadCard is still blocking.
                // Only step 1 produces an event.
                readCardParam.setOnSteplistener(new ReadCardParam.onStepListener() {
                    @Override
                    public void onStep(byte step) {
                        if(step == 1){
                            WritableMap params = Arguments.createMap();
                            params.putString("name","正在读取卡片信息，请稍等......");
                            sendEvent((ReactContext) mContext,"deviceInfo",params);
                        }
                    }
                });
                ReadCardResult result = Controler.ReadCard(readCardParam);
                // A communication error is only logged, and JavaScript gets no event.
                if (!result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    Log.e("www","zoule"+result.commResult);
                    return ;
                }
                // Card types 0, 6 and 5 each send a fixed message. Any other type is treated as
                // card data.
                if(result.cardType == 0){
                    WritableMap params = Arguments.createMap();
                    params.putString("name","设备取消交易");
                    sendEvent((ReactContext) mContext,"deviceInfo",params);
                }else if(result.cardType == 6){
                    WritableMap params = Arguments.createMap();
                    params.putString("name","错误信息");
                    params.putString("message","读取卡信息错误");
                    sendEvent((ReactContext) mContext,"deviceInfo",params);
                }else if(result.cardType == 5){
                    WritableMap params = Arguments.createMap();
                    params.putString("name","错误信息");
                    params.putString("message","读取卡信息超时");
                    sendEvent((ReactContext) mContext,"deviceInfo",params);

                }else {
                    // Each value is built with string concatenation, so a null field is sent as
                    // the text "null" and not left out. The map goes to JavaScript as a JSON
                    // string under "cardInfo".
                    Map cardInfoMap = new HashMap();
                    cardInfoMap.put("posEntryModeCode",""+result.cardType);//CardType
                    cardInfoMap.put("pan",""+result.pan);//卡号
                    cardInfoMap.put("pinBlock",""+result.pinblock);//PinBlock
                    cardInfoMap.put("dateExpiration",""+result.expData);//有效期
                    cardInfoMap.put("cardSequenceNumber",""+result.pansn);//卡序列号
                    cardInfoMap.put("track2",""+result.track2);//二磁道数据
                    cardInfoMap.put("track3",""+result.track3);//三磁道数据
                    cardInfoMap.put("ICSystemRelated",""+result.icData);//ic卡
                    Gson gson = new Gson();
                    String cardInfo = gson.toJson(cardInfoMap);
                    WritableMap params = Arguments.createMap();
                    params.putString("name","卡片信息");
                    params.putString("cardInfo",cardInfo);
                    sendEvent((ReactContext) mContext,"deviceInfo",params);
                }

            }
        }).start();
    }
    //从键盘获取PinBlock
    @ReactMethod
    public void getPinBlockFromKB(final String panValue){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks the terminal keypad for a PIN for the given PAN and blocks until the
                // terminal answers.
                InputPinResult inputPinResult = Controler.InputPin((byte)6,(byte)30,panValue);
                // One map is created up front. A key type other than OK, CANCEL or TIMEOUT, or a
                // comm result other than NOERROR or TIMEOUT, sends no event.
                WritableMap params = Arguments.createMap();
                if(inputPinResult.commResult == CommEnum.COMMRET.NOERROR) {
                    if(inputPinResult.keyType.equals(CommEnum.POSKEYTYPE.OK)) {
                        // Only an OK key yields a PIN block, which is converted by Misc.hex2asc
                        // and sent under "PinInfo".
                        String pinBlock = Misc.hex2asc(inputPinResult.pinBlock);

                        params.putString("name","加密Pin");
                        params.putString("PinInfo",pinBlock);
                        sendEvent((ReactContext) mContext,"deviceInfo",params);
                    }else if(inputPinResult.keyType.equals(CommEnum.POSKEYTYPE.CANCEL)){
                        params.putString("name","设备取消交易");
                        sendEvent((ReactContext) mContext,"deviceInfo",params);
                    }else if(inputPinResult.keyType.equals(CommEnum.POSKEYTYPE.TIMEOUT)){
                        params.putString("name","连接超时");
                        sendEvent((ReactContext) mContext,"deviceInfo",params);
                    }

                }else  if (inputPinResult.commResult == CommEnum.COMMRET.TIMEOUT) {
                    params.putString("name","连接超时");
                    sendEvent((ReactContext) mContext,"deviceInfo",params);

                }

            }
        }).start();

    }

    //设备扫描
    public class BluetoothReceiver extends BroadcastReceiver {


        /**
         * All exceptions are swallowed, so a malformed broadcast is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Position is -1 when the address has not been seen yet.
                    int position = findBluetoothDevice(device.getAddress(), list);

                    // Listing mode. A device counts only if its address is new and its name is
                    // non-null. Only names starting with "MP" are added, but the whole current
                    // list is sent for each such new device.
                    if(application.getMofangBluetoothName().equals("")){
                        //列表中没有数据，并且设备的名称不为空
                        if(position < 0 && device.getName() != null){
                            if(device.getName().startsWith("MP")){
                                list.add(new DeviceEntity(device.getName(), device.getAddress()));
                            }
                            Gson gson = new Gson();
                            String listData = gson.toJson(list);
                            Log.e("www","设备信息---"+listData);
                            WritableMap params = Arguments.createMap();
                            params.putString("device",listData);
                            params.putString("name","设备信息");
                            sendEvent((ReactContext) mContext,"deviceInfo",params);
                        }
                    }else{
                        // Auto-connect mode ignores the list and the duplicate check. Each
                        // broadcast with a matching name starts a connection attempt.
                        if(application.getMofangBluetoothName().equals(device.getName())){
                            // connectPos blocks, so it runs on a new thread, not on the main
                            // thread that delivers the broadcast.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Controler.connectPos(device.getAddress()).bConnected) {
                                            Log.e("www","连接成功");
                                            WritableMap params = Arguments.createMap();
                                            params.putString("name","连接成功");
                                            sendEvent((ReactContext) mContext,"deviceInfo",params);
                                    } else {
                                            WritableMap params = Arguments.createMap();
                                            params.putString("name","连接失败");
                                            sendEvent((ReactContext) mContext,"deviceInfo",params);
                                    }
                                }
                            }).start();
                            return;
                        }

                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                        && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                    // Discovery is restarted here because the startDiscovery call in searchData
                    // fails while enable() is still turning the adapter on.
                    btAdapter.startDiscovery();
                }
            } catch (Exception e) {

            }
        }
    }
    /**
     * Returning true lets this module replace another native module registered under the same
     * name.
     */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public String getName() {
        // The key JavaScript uses to find this module among NativeModules.
        return "MoFangSearch";
    }
}
