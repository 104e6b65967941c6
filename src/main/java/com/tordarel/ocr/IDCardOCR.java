/*
 * Bridges React Native JavaScript to card-scanning camera screens, a location service and a
 * payment details screen. Scanning and payment calls start activities with fixed request codes,
 * and the single activity listener registered in the constructor matches those codes, copies the
 * returned extras into a string map, serializes it to JSON with Gson and emits a device event.
 * Location fixes arrive asynchronously through an inner listener and are emitted the same way,
 * while imageToBase64 and isNFC answer through the callback JavaScript passes in. Bank-card scan,
 * payment and location results all share the event name IDCardInfo and are told apart by the
 * "name" field of the payload.
 */
package com.tordarel.ocr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import cn.cloudwalk.BankOcrSDK;
import cn.cloudwalk.IDCardSDK;
import cn.cloudwalk.libproject.Bulider;
import cn.cloudwalk.libproject.CloudwalkBankCardOCRActivity;
import cn.cloudwalk.libproject.OcrCameraActivity;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ex_ui.details.DetailsActivity;
import com.rennemex.jfpalpay_v2_ui.PayInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class IDCardOCR extends ReactContextBaseJavaModule {

    /**
     * Set once in the constructor and used to start activities, show toasts and emit events, so it
     * must be non-null before any method runs.
     */
    private ReactApplicationContext mReactContext = null;
    /**
     * One listener serves every request code; a code or result code that matches no branch emits
     * nothing, so a cancelled ID or bank-card scan gives JavaScript no event at all.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(activity, requestCode, resultCode, intent);

            // Request codes 100, 200 and 300 must match the codes passed
            // to startActivityForResult in idCardFront and bankCard.
            if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    Map<String, String> dataMap = new HashMap<>();
                    // Concatenating with "" turns a missing extra into the text "null", e.g. an
                    // intent without "race" yields folk = "null"; several keys are also renamed
                    // here (race to folk, id to cardno, birth to birthday, filepath_key to img).
                    dataMap.put("name", intent.getStringExtra("name") + "");
                    dataMap.put("sex", intent.getStringExtra("sex") + "");
                    dataMap.put("folk", intent.getStringExtra("race") + "");
                    dataMap.put("cardno", intent.getStringExtra("id") + "");
                    dataMap.put("birthday", intent.getStringExtra("birth") + "");
                    dataMap.put("address", intent.getStringExtra("address") + "");
                    dataMap.put("img", intent.getStringExtra("filepath_key") + "");

                    Log.e("www", intent.getStringExtra("filepath_key"));

                    Gson gson = new Gson();
                    // The payload carries this JSON as a string, so JavaScript has to parse
                    // dataInfo itself.
                    String json = gson.toJson(dataMap);

                    //封装数据
                    WritableMap map = Arguments.createMap();
                    map.putString("name", "正面信息");
                    map.putString("dataInfo", json);
                    sendEvent(mReactContext, "IDCardFrontInfo", map);
                }
            }
            else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    Map<String, String> dataMap = new HashMap<>();
                    dataMap.put("authority", intent.getStringExtra("authority") + "");
                    dataMap.put("validdate1", intent.getStringExtra("validdate1") + "");
                    dataMap.put("validdate2", intent.getStringExtra("validdate2") + "");
                    dataMap.put("img", intent.getStringExtra("filepath_key") + "");

                    Gson gson = new Gson();
                    String json = gson.toJson(dataMap);

                    //封装数据
                    WritableMap map = Arguments.createMap();
                    map.putString("name", "反面信息");
                    map.putString("dataInfo", json);
                    sendEvent(mReactContext, "IDCardBackInfo", map);
                }
            }else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {

                if (intent != null) {
                    Map<String, String> dataMap = new HashMap<>();
                    // Bank-card keys are passed through under their own extra names, unlike the
                    // renamed ID-card keys.
                    dataMap.put("cardNum", intent.getStringExtra("cardNum") + "");
                    dataMap.put("bankName", intent.getStringExtra("bankName") + "");
                    dataMap.put("cardName", intent.getStringExtra("cardName") + "");
                    dataMap.put("cardType", intent.getStringExtra("cardType") + "");
                    dataMap.put("cardPath", intent.getStringExtra("cardPath") + "");

                    Gson gson = new Gson();
                    String json = gson.toJson(dataMap);

                    //封装数据
                    WritableMap map = Arguments.createMap();
                    map.putString("name", "银行卡信息");
                    map.putString("dataInfo", json);
                    // Shares IDCardInfo with payment and location events; the "name" label is the
                    // only field that tells them apart.
                    sendEvent(mReactContext, "IDCardInfo", map);
                }
            }else if (requestCode == 10) {

                // Request code 10 comes from goPay; here the result code itself carries the
                // outcome: 100 is treated as a cancel and the two payment-SDK constants as card
                // and card-less results, while any other result code emits nothing.
                if (resultCode == 100) {
                    //封装数据
                    WritableMap map = Arguments.createMap();
                    map.putString("name", "支付取消");
                    sendEvent(mReactContext, "IDCardInfo", map);

                } else if (resultCode == RenneMexPay.RESULT_CODE_CARD_PAY) {
                    // The message extra holds a JSON string that Gson maps onto ResultEntity.
                    String resultInfo = intent.getStringExtra("com.rennemex.jfpalpay.msg");
                    Log.e("有卡支付结果", resultInfo);

                    Gson gson = new Gson();
                    ResultEntity resultEntity = gson.fromJson(resultInfo, ResultEntity.class);

                    String code = resultEntity.getCode();

                    WritableMap map = Arguments.createMap();

                    // "0002" maps to cancel, "0000" to success or failure depending on
                    // result.isSuccess, and "0001" to failure with the server message; any other
                    // code leaves the map without a name, yet it is still emitted below.
                    if (code.equals("0002")) {
                        //封装数据
                        map.putString("name", "支付取消");

                    }else if (code.equals("0000")) {

                        if (resultEntity.getResult().isSuccess()) {
                            map.putString("name", "支付成功");

                        }else {
                            map.putString("name", "支付失败");
                            map.putString("msg", resultEntity.getResult().getMate().getMsg());
                        }
                    }else if (code.equals("0001")) {
                        map.putString("name", "支付失败");
                        map.putString("msg", resultEntity.getResult().getMate().getMsg());
                    }

                    sendEvent(mReactContext, "IDCardInfo", map);
                } else if (resultCode == RenneMexPay.RESULT_CODE_NO_CARD_PAY) {
                    // Same decoding as the card branch; only the log label differs.
                    String resultInfo = intent.getStringExtra("com.rennemex.jfpalpay.msg");
                    Log.e("无卡支付结果", resultInfo);

                    Gson gson = new Gson();
                    ResultEntity resultEntity = gson.fromJson(resultInfo, ResultEntity.class);

                    String code = resultEntity.getCode();

                    WritableMap map = Arguments.createMap();


                    if (code.equals("0002")) {
                        //封装数据
                        map.putString("name", "支付取消");

                    }else if (code.equals("0000")) {

                        if (resultEntity.getResult().isSuccess()) {
                            map.putString("name", "支付成功");

                        }else {
                            map.putString("name", "支付失败");
                            map.putString("msg", resultEntity.getResult().getMate().getMsg());
                        }
                    }else if (code.equals("0001")) {
                        map.putString("name", "支付失败");
                        map.putString("msg", resultEntity.getResult().getMate().getMsg());
                    }


                    sendEvent(mReactContext, "IDCardInfo", map);
                }
            }
        }
    };

    /**
     * Registering the listener here ties results of activities started through this context to
     * this instance.
     */
    public IDCardOCR(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mReactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Lets this module replace one already registered under the same name.
        return true;
    }

    @Override
    public String getName() {
        return "IDCardOCR";
    }

    public static String faceserver = "请配置后台地址";
    public static String faceappid = "请配置用户名";
    public static String faceappser = "请配置密码";

    private IDCardSDK idCardSDK;
    private BankOcrSDK bankOcrSDK;
    /**
     * Shared by both init methods, so it holds only the result of whichever ran last; the checks
     * treat 0 as success.
     */
    private int initRet = -1;

    // 百度定位
    private MyLocationListener mListener;
    private LocationService locationService;

    private Callback mCallback = null;

    /**
     * 百度地图定位
     */
    @ReactMethod
    public void getLocate() {
        // The service and listener of an earlier call are stopped before new ones are made.
        destroyLocate();
        // A new service is built on each call, so fields always point at the latest service and
        // listener.
        locationService = new LocationService(mReactContext);
        mListener = new MyLocationListener();
        if (locationService != null) {
            locationService.registerListener(mListener);
            // The service is not stopped when a fix arrives; each callback emits an event until
            // destroyLocate is called.
            locationService.start();
        }
    }

    /**
     * Inner, not static, so it reaches mReactContext and sendEvent of the enclosing module.
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {

            int locType = location.getLocType();

            // Only these two location types count as a usable fix; every other type emits a
            // failure event carrying no coordinates.
            if (locType == 61 || locType == 161) {

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                String province = location.getProvince();
                String city = location.getCity();
                String district = location.getDistrict();

                Log.e("www", latitude + "----" + longitude + province + "--" + city + "---" + district);

                Map<String, String> dataMap = new HashMap<>();
                // Values are turned into strings, so a missing province or city is sent as "null".
                dataMap.put("lat", latitude+"");
                dataMap.put("lon", longitude+"");
                dataMap.put("pro", province+"");
                dataMap.put("city", city+"");
                dataMap.put("dis", district+"");

                Gson gson = new Gson();
                String json = gson.toJson(dataMap);

                WritableMap map = Arguments.createMap();
                // Location data goes under "data", not the "dataInfo" key used by the scan events.
                map.putString("data", json);
                map.putString("name", "定位信息");

                sendEvent(mReactContext, "IDCardInfo", map);
            }else {
                Log.e("www", locType+"");

                WritableMap map = Arguments.createMap();
                map.putString("name", "定位失败");
                sendEvent(mReactContext, "IDCardInfo", map);
            }
        }
    }

    /**
     * 关闭定位
     */
    @ReactMethod
    public void destroyLocate() {
        // Before the first getLocate the service is null and the call does nothing.
        if (locationService != null) {
            locationService.unregisterListener(mListener);
            locationService.stop();
        }
    }

    /**
     * 初始化银行卡
     */
    @ReactMethod
    public void initBankCard() {
        bankOcrSDK = BankOcrSDK.getInstance(mReactContext);
        // Creates the bank-card handle with this class's licence field.
        initRet = bankOcrSDK.cwCreateCardHandle(mReactContext, licence);
        if (initRet != 0){
            // A failed init only shows a toast; JavaScript receives no event or callback.
            Toast.makeText(mReactContext, "初始化失败，授权码无效", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 初始化身份证
     */
    @ReactMethod
    public void initIdCard() {
        idCardSDK = IDCardSDK.getInstance(mReactContext);
        // The ID-card handle uses the licence from Bulider, while the scan screen in idCardFront
        // is given this class's licence field.
        initRet = idCardSDK.cwCreateIdCardRecog(mReactContext, Bulider.licence);
        if (initRet != 0){
            Toast.makeText(mReactContext, "初始化失败，授权码无效", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sent as the LICENCE extra to both scanning screens and used by initBankCard.
     */
    private static String licence = "YOUR_CLOUDWALK_LICENCE";

    /**
     * Forwarded to the bank-card screen as the BANKCARD_AUTO_RATIO extra.
     */
    private static boolean autoRotate = true;

    /**
     * 银行卡识别
     */
    @ReactMethod
    public void bankCard() {

        Intent intent = new Intent(mReactContext, CloudwalkBankCardOCRActivity.class);
        intent.putExtra("LICENCE", licence);
        intent.putExtra("BANKCARD_AUTO_RATIO", autoRotate);
        // Request code 300 selects the bank-card branch of the activity listener.
        mReactContext.startActivityForResult(intent, 300, null);

    }

    /**
     * 身份证识别
     *  flag 1 正面   0 反面
     */
    @ReactMethod
    public void idCardFront(int flag) {

        Intent intent = new Intent(mReactContext, OcrCameraActivity.class);
        intent.putExtra("LICENCE", licence);

        // Any flag other than 1 scans the back: flag 0 or 2 both give ocr_flag 0 and request code
        // 200, and only flag 1 gives ocr_flag 1 and code 100.
        if (flag != 1) {
            intent.putExtra("ocr_flag", 0);
            mReactContext.startActivityForResult(intent, 200, null);
        }else {
            intent.putExtra("ocr_flag", 1);
            mReactContext.startActivityForResult(intent, 100, null);
        }
    }

    /**
     * 图片转化base64
     */
    @ReactMethod
    public void imageToBase64(String path, Callback callback) {
        // A null or empty path is rejected before any file is opened.
        if(TextUtils.isEmpty(path)) {
            callback.invoke("ERROR", "路径错");
            return;
        }

        InputStream is = null;
        byte[] data = null;
        // 读取失败时只回调一次，关闭失败的信息优先
        boolean failed = false;
        String message = null;

        try {
            is = new FileInputStream(path);
            // For a file stream available() reports the bytes left, which sizes the buffer to the
            // whole file.
            data = new byte[is.available()];
            is.read(data);

            // The success callback fires inside the try; if close later fails, failed is still
            // false, so no second callback follows.
            callback.invoke("OK", Base64.encodeToString(data, Base64.DEFAULT));

        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            message = e.getMessage();

        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (failed) {
                    // Example: read fails with "A", then close fails with "B"; the error callback
                    // gets "Bioexce".
                    message = e.getMessage() + "ioexce";
                }
            }
        }
        if (failed) {
            callback.invoke("ERROR", message);
        }
    }


    /**
     * Every event goes through the device event emitter; JavaScript subscribes by event name and
     * may receive null params.
     */
    public void sendEvent(ReactContext reactContext,
                          String eventName,
                          @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    /**
     * 支付详情
     *
     */
    @ReactMethod
    public void goPay(String dataJson, String payType) {

        Log.e("www", dataJson);
        Log.e("www", payType + "--");


        // Gson reads untyped JSON numbers as Double, so an amount sent as the number 100 becomes
        // "100.0" after String.valueOf; sending strings keeps the text as written.
        Gson gson = new Gson();
        // A null or malformed dataJson makes dataInfo null or throws, and every get below would
        // then fail.
        Map dataInfo = gson.fromJson(dataJson, Map.class);

        PayInfo payInfo = new PayInfo();

        // String.valueOf on a missing key yields the text "null", which is what PayInfo then
        // receives.
        payInfo.setMerchantMessage(String.valueOf(dataInfo.get("merchantMessage")));

        payInfo.setOrgCode(String.valueOf(dataInfo.get("orgCode")));
        // Goods description and merchant name are fixed here and not taken from dataJson.
        payInfo.setGoodsDesc("商品名称");
        payInfo.setMerchantName("即付宝");

        payInfo.setLongitude(String.valueOf(dataInfo.get("longitude")));
        payInfo.setLatitude(String.valueOf(dataInfo.get("latitude")));
        payInfo.setCity(String.valueOf(dataInfo.get("city")));
        payInfo.setReOrPayFlag(String.valueOf(dataInfo.get("reOrPayFlag")));

        //SN订单ID
        payInfo.setSysOrderId(String.valueOf(dataInfo.get("sysOrderId")));

        //支付金额
        payInfo.setAmount(String.valueOf(dataInfo.get("amount")));

        // JavaScript pay types map to SDK pay types as "0" to "2", "4" to "3", "3" to "4" and "5"
        // to "5"; any other value leaves the PayInfo value unchanged.
        if (payType.equals("0")) {
            payInfo.setPayType("2");
        }else if (payType.equals("4")) {
            payInfo.setPayType("3");
        }else if (payType.equals("3")) {
            payInfo.setPayType("4");
        }else if (payType.equals("5")) {
            payInfo.setPayType("5");
        }

        //授权码支付类型
        if (dataInfo.get("authCode") != null) {
            // Set only when present, so an absent key keeps PayInfo's own value instead of the
            // text "null".
            payInfo.setAuthCode(String.valueOf(dataInfo.get("authCode")));
        }

        //支付界面（RenneMexPay 的 *_SDK）与免密（"1"），未给时用 PayInfo 的
        if (dataInfo.get("appType") != null) {
            // A numeric appType or densityFree from JSON arrives as a Double, e.g. 1 becomes
            // "1.0".
            payInfo.setAppType(String.valueOf(dataInfo.get("appType")));
        }
        if (dataInfo.get("densityFree") != null) {
            payInfo.setDensityFree(String.valueOf(dataInfo.get("densityFree")));
        }

        //商户号
        payInfo.setMerchantCode(String.valueOf(dataInfo.get("merchantCode")));

        //刷卡设备编号 nfcSnCode
        payInfo.setNfcSnCode("F0211100000100030692");

        //商户订单号 merchantOrderId
        payInfo.setMerchantOrderId(String.valueOf(dataInfo.get("merchantOrderId")));

        // The outcome returns through the request code 10 branch of the activity listener.
        Intent intent = new Intent(mReactContext, DetailsActivity.class);
        intent.putExtra("com.rennemex.jfpalpay.payInfo", payInfo);
        mReactContext.startActivityForResult(intent, 10, null);
    }

    /**
     * 判断手机是否支持NFC
     */
    @ReactMethod
    public void isNFC(Callback callback) {

        // This reports whether the device has NFC hardware, not whether NFC is switched on.
        boolean hasNfc = mReactContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        Log.e("b1", hasNfc+"");

        if (hasNfc) {
            // JavaScript receives a status string followed by either true or an error message.
            callback.invoke("OK", hasNfc);
        }else {
            callback.invoke("ERROR", "该手机不支持NFC");
        }
    }

}
