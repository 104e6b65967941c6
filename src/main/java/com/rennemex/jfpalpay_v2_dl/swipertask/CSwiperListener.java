/*
 * Adapts the vendor swipe-card callback interface into string events delivered on the main thread.
 * Each callback calls update with an event name and either a message or a SwiperResultCodes value.
 * update posts an Object[] to a lazily created Handler on the main looper, whose handleMessage
 * passes the three values to the abstract onUpdate. onDecodeCompleted instead builds a JSON card
 * record and calls onSwipCardSuccess directly on the calling thread.
 */
package com.rennemex.jfpalpay_v2_dl.swipertask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jfpaldl.contract.DLContract;

import org.json.JSONObject;

public abstract class CSwiperListener implements DLContract.SwipeTaskImpl.SwipeCardTaskCallback {
    /**
     * One handler per listener instance, created on the first update.
     */
    private MainHandler mainHandler;


    private android.os.Handler getHandler() {
        // Locks on the class object although mainHandler is per instance, so creation across
        // instances is serialized.
        synchronized (CSwiperListener.class) {
            if (null == mainHandler) {
                mainHandler = new MainHandler();
            }
            return mainHandler;
        }
    }

    @Override
    public void onBluetoothBounded() {
        update("onBluetoothBounded", "");
    }

    @Override
    public void onBluetoothBounding() {
        update("onBluetoothBounding", "");
    }

    @Override
    public void onConnectTimeout() {
        update("onConnectTimeout", SwiperResultCodes.SDK09);
    }


    /**
     * Reads fixed positions, so sn must be at least 20 characters long and the chosen device type
     * at least 2. A shorter value, or a null string that is read, throws, and the exception
     * becomes an onError event with SDK11.
     */
    @Override
    public void onDecodeCompleted(String icSerialNo, String sn, String swipeData, int swipeType,
                                  int ksnIndex, int workingKeyIndex, String randomNum,
                                  String ksn, String initVector,
                                  String customData, String mac, String terminalMacKey,
                                  String emvData, boolean supportPinpad, String encryptedPinBlock,
                                  String hbc, String deviceType, String realDeviceType,
                                  String swiperAD5) {


        try {
            JSONObject jo = new JSONObject();
            // terminalCode is sn characters 0–19 and snCode is characters 4–19; for a 24-character
            // sn the last four are dropped from both.
            jo.put("terminalCode", sn.substring(0, 20).toUpperCase());
            jo.put("snCode", sn.substring(4, 20).toUpperCase());
            jo.put("trkData", swipeData.toUpperCase());
            jo.put("rndNum", randomNum.toUpperCase());
            jo.put("handBrushWay", hbc);
            // With a pinpad the real device type is used instead of the reported one; only its
            // first two characters are kept.
            jo.put("devType",
                    (supportPinpad ? realDeviceType : deviceType).substring(0, 2));
            // swiperAD5 must not be null. icSerialNo is added only for the "MI" value.
            if (swiperAD5.equals("MI")) {//M1卡写入卡号
                jo.put("icSerialNo", icSerialNo);
            }
            // Both IC fields are always present, empty unless EMV data follows.
            jo.put("icData", "");
            jo.put("icRand", "");
            if (emvData != null && !"".equals(emvData)) {
                emvData = emvData.toUpperCase();
                // Splits off the last 8 characters: for 20 characters of EMV data, icData gets the
                // first 12 and icRand the last 8. Data shorter than 8 characters makes substring
                // throw, which leads to the onError path.
                jo.put("icData", emvData.substring(0, emvData.length() - 8));
                jo.put("icRand", "".equals(emvData) || emvData.length() <= 8 ? "" : emvData
                        .substring(emvData.length() - 8, emvData.length()));
            }
            // Called on the vendor's callback thread, not posted through the handler as the other
            // events are.
            onSwipCardSuccess(jo.toString(), encryptedPinBlock, ksn);
        } catch (Exception e) {
            e.printStackTrace();
            update("onError", SwiperResultCodes.SDK11);
        }
    }


    @Override
    public void onDecodeError(int decodeError) {
        update("onDecodeError", SwiperResultCodes.SDK11);
    }


    @Override
    public void onDecodingStart() {
        update("onDecodingStart", "");
    }


    @Override
    public void onDetectIC() {
        update("onDetectIC", "正在检测IC卡。");
    }


    @Override
    public void onDetectTrack() {
        update("onDetectTrack", "正在检测磁条卡。");
    }

    @Override
    public void onError(int err, String message) {
        Log.e("errorCode", err + message);
        update("onError", SwiperResultCodes.SDK11);
    }


    @Override
    public void onGetKsnCompleted(String ksn) {
        update("onGetKsnCompleted", ksn);
    }


    /**
     * IC responses are ignored and produce no event.
     */
    @Override
    public void onICResponse(int errorCode, byte[] atr,
                             byte[] atrs) {
    }


    @Override
    public void onInterrupted() {
        update("onInterrupted", SwiperResultCodes.SDK08);
    }

    /**
     * Receives the JSON card record from onDecodeCompleted, with the PIN block and KSN passed
     * through unchanged.
     */
    public abstract void onSwipCardSuccess(String cardInfo, String pin, String ksn);

    @Override
    public void onSwipeCardTimeout() {
        update("onSwipeCardTimeout", SwiperResultCodes.SDK10);
    }


    @Override
    public void onTradeCancel() {
        update("onTradeCancel", SwiperResultCodes.SDK08);
    }


    /**
     * Always called on the main thread through MainHandler. Exactly one of message and result
     * carries information: message is "" when a result is given, and result is null when a message
     * is given.
     */
    public abstract void onUpdate(String typ, String message, SwiperResultCodes result);

    @Override
    public void onWaitingForCardSwipe() {
        update("onWaitingForCardSwipe", "请刷卡。");
    }

    /**
     * Safe to call from any thread, because it only posts a message; onUpdate runs later on the
     * main thread.
     */
    public void update(String type, SwiperResultCodes result) {
        getHandler().obtainMessage(-1,
                new Object[]{type, "", result}).sendToTarget();
    }

    public void update(String type, String message) {
        getHandler().obtainMessage(-1,
                new Object[]{type, message, null}).sendToTarget();
    }

    /**
     * An inner class, so handleMessage can call the enclosing listener's onUpdate.
     */
    class MainHandler extends Handler {
        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Object[] datas = (Object[]) msg.obj;
            // String concatenation turns a null entry into "null" rather than throwing.
            onUpdate(datas[0] + "", datas[1] + "",
                    datas[2] == null ? null : (SwiperResultCodes) datas[2]);
        }

    }

}
