/*
 * Adapts the PosApi callback interface to the static Controler device calls, with the device
 * initialised for Bluetooth. Each operation with a body runs its Controler call synchronously on
 * the caller's thread. It checks the communication result and then calls one success or error
 * method on the callback before returning, with a numeric code and Chinese message on failure. A
 * single shared instance from sharedInstance holds the application context, and the card read
 * keeps its last successful result in lastret.
 */
package com.mf.mpos.sxyl;

import android.content.Context;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yj.ApiExecutorService;
import com.morefun.f.AidCallback;
import com.morefun.f.CancelCallback;
import com.morefun.f.CapkCallback;
import com.morefun.f.CardCallback;
import com.morefun.f.ConnectCallback;
import com.morefun.f.DateTimeCallback;
import com.morefun.f.DesCallback;
import com.morefun.f.DisconnectCallback;
import com.morefun.f.ElectricityCallback;
import com.morefun.f.InfoCallback;
import com.morefun.f.MainKeyCallback;
import com.morefun.f.PinCallback;
import com.morefun.f.StatusCallback;
import com.morefun.f.WorkKeyCallback;
import com.morefun.f.WorkKeyLoadCallback;
import com.morefun.g.PosApi;
import com.morefun.h.CardInfo;
import com.morefun.h.PosInfo;

public class MFPos implements PosApi
{
    public static MFPos instance;

    /**
     * Creates the instance lazily on the first call; later calls return it unchanged and ignore
     * the Context they pass.
     */
    public static MFPos sharedInstance(Context ctx)
    {
        if (instance == null) {
            instance = new MFPos(ctx);
        }
        return instance;
    }

    Context ctx;
    ApiExecutorService apr;

    public MFPos(Context ctx)
    {
        // The application context is stored rather than the caller's context, so the long-lived
        // singleton does not hold on to a caller such as an Activity.
        this.ctx = ctx.getApplicationContext();
        Controler.Init(this.ctx, CommEnum.CONNECTMODE.BLUETOOTH, 20);
    }
    /**
     * 获取设备连接状态
     * @return 0: 设备连接正常
               非0：设备连接断开
     */
    @Override
    public int getMPosStatus() {
        // Only two values are ever returned, 0 when Controler reports a connection and 1
        // otherwise.
        if (Controler.posConnected()) {
            return 0;
        }else {
            return 1;
        }
    }

    /**
     * 连接设备
     *
     * @param address  连接参数
     * @param callback 连接结果通知函数
     */
    @Override
    public void connectMPos(String address, ConnectCallback callback) {
        // Connection is attempted synchronously, and its bConnected flag alone decides between
        // onSuccess and error 1001.
        if (Controler.connectPos(address).bConnected) {
            callback.onSuccess();
        } else {
            callback.onError(1001, "连接蓝牙错误");
        }
    }

    /**
     * 断开设备
     *
     * @param disconnectCallback
     */
    @Override
    public void disconnectMPos(DisconnectCallback disconnectCallback) {
        Controler.disconnectPos();
        // Success is reported unconditionally after the disconnect call, since that call's result
        // is not examined.
        disconnectCallback.onSuccess();
    }


    /**
     * 获取设备信息
     * @param infocallback
     */
    @Override
    public void getMPosInfo(InfoCallback infocallback){
        ReadPosInfoResult retinfo = Controler.ReadPosInfo2();
        if(retinfo.commResult == CommEnum.COMMRET.NOERROR){
            PosInfo info = new PosInfo();
            // Both the serial number and the terminal serial number are filled from the same sn
            // field, and the model is a fixed string.
            info.setVersion(retinfo.posVer);
            info.setSn(retinfo.sn);
            info.setTerminalSn(retinfo.sn);
            info.setModel("M60");
            infocallback.onSuccess(info);
        }else {
            infocallback.onError(2001,"设备信息错误");
        }
    }

    /**
     * 获取设备电量
     *
     * @param callback
     */
    @Override
    public void getMPosElectricity(ElectricityCallback callback) {
        ReadPosInfoResult retinfo = Controler.ReadPosInfo2();
        if(retinfo.commResult == CommEnum.COMMRET.NOERROR){
            // The level comes from the btype field of the same device-info read that getMPosInfo
            // uses.
            callback.onSuccess(retinfo.btype);
        }else {
            callback.onError(2009,"电量错误");
        }
    }

    /**
     *  获取设备时间
     *
     * @param callback
     */
    @Override
    public void getMPosDateTime(DateTimeCallback callback) {
       GetDateTimeResult retdt = Controler.GetDatetime();
       if(retdt.commResult == CommEnum.COMMRET.NOERROR){
           callback.onSuccess(retdt.datetime);
       }else {
           callback.onError(2010,"时间错误");
       }
    }

    /**
     *  加载MPos工作密钥
     *
     * @param mkeyIndex     主密钥索引
     * @param workKeyLen    工作密钥长度
     * @param workKey       工作密钥
     * @param callback
     */
    @Override
    public void loadAWorkKey(int mkeyIndex, int workKeyLen, String workKey, WorkKeyCallback callback) {
        byte[] bytes = Misc.asc2hex(workKey,workKey.length(),0);
        // The hex text is converted to bytes first, and those bytes are loaded as a DOUBLEMAG work
        // key under the fixed key index INDEX0.
        if(Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLEMAG,bytes,bytes.length).commResult
                == CommEnum.COMMRET.NOERROR){
            callback.onSuccess();
        }else {
            callback.onError(2011,"工作密钥错误");
        }

    }

    /**
     * 取消操作
     *
     * @param callback
     */
    @Override
    public void cancelOperate(CancelCallback callback) {
        // Communication is cancelled before the device is reset, and success is reported without
        // checking either call.
        Controler.CancelComm();
        Controler.ResetPos();
        callback.onSuccess();
    }

    /**
     * Holds the most recent successful ReadCard result; it is only replaced on success, so a
     * failed read leaves the previous card in place.
     */
    ReadCardResult lastret = null;
    /**
     * 读取卡信息
     *
     * @param transChannel 国密/传统  读卡参数传1
     *
     * @param flag       是否鉴权标记 (保留字段 全部作为参数传0)
     *
     * @param cardMode     卡类型
     *                   1   磁卡
     *                   2   IC卡
     *                   4   非接触式卡
     *
     * @param transType    交易类型
     *                   1   消费
     *                   2   余额查询
     *
     * @param transAmt     交易金额
     * @param timeout      读卡超时
     * @param callback
     */
    @Override
    public void getCardInfo(int transChannel, byte flag, int cardMode, int transType,int transAmt,int timeout,CardCallback callback) {

        ReadCardParam param = new ReadCardParam();

        param.setAmount(transAmt);

        // 转换为设备的读卡方式位
        byte readerCardMode = 0;
        // The caller's bits are reversed for the device: contactless 4 becomes 1, IC 2 stays 2,
        // and magstripe 1 becomes 4. For example, cardMode 3 (magstripe plus IC) gives 2 + 4 = 6.
        if ((cardMode&4) != 0){
            readerCardMode+=1;
        }
        if ((cardMode&2) != 0){
            readerCardMode+=2;
        }
        if ((cardMode&1) != 0){
            readerCardMode+=4;
        }
        param.setCardmode(readerCardMode);
        param.setPinInput((byte)0);
        // Transaction types other than 1 or 2 set neither a type nor a name, leaving the
        // ReadCardParam defaults.
        if(transType == 1){
            param.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
            param.setTransName("消费");
        }else if(transType == 2){
            param.setTransType(CommEnum.TRANSTYPE.FUNC_BALANCE);
            param.setTransName("余额查询");
        }

        // The cast keeps only the low 8 bits, so a timeout of 200 becomes -56.
        param.setCardTimeout((byte)timeout);

        ReadCardResult ret = Controler.ReadCard(param);
        if(ret.isSucc()){
            CardInfo cardInfos = new CardInfo();
            cardInfos.setPan(ret.pan);
            cardInfos.setTrack2(ret.track2);
            cardInfos.setTrack3(ret.track3);
            cardInfos.setIcData(ret.icData);
            cardInfos.setExpDate(ret.expData);
            // A pansn of "1" becomes "01".
            cardInfos.setPanSn("0"+ret.pansn); //卡序列号前补0

            // Device card types 1, 2 and 3 are shifted down to 0, 1 and 2; any other value leaves
            // the CardInfo type unset.
            if(ret.cardType == 1){
                cardInfos.setCardType(0);
            }else if(ret.cardType == 2) {
                cardInfos.setCardType(1);
            }else if(ret.cardType == 3) {
                cardInfos.setCardType(2);
            }
            lastret = ret;
            callback.onSuccess(cardInfos);
        }else {
            if(ret.commResult == CommEnum.COMMRET.NOERROR ){
                // A read that communicated fine but returned no card (cardType 0) is reported as a
                // user cancel, code 1, like COMMRET.CANCEL.
                if(ret.cardType == 0){ //无卡返回
                    callback.onError(1,"用户取消");
                }else {
                    callback.onError(2005,"刷卡错误");
                }

            }else if(ret.commResult == CommEnum.COMMRET.CANCEL) {
                callback.onError(1,"用户取消");
            }else {
                callback.onError(2005,"刷卡错误");
            }

        }
    }

    /**
     *  Pin输入
     * @param flag
     * @param key_index
     * @param key_len
     * @param retrytime
     * @param tranType
     * @param acc_no     账号
     * @param pinCall
     */
    @Override
    public void getPinblock(int flag, int key_index,int key_len, int retrytime,int tranType,String acc_no, PinCallback pinCall) {

        // Only the retry count, key index and account number reach the device; the first two are
        // cast to byte.
        InputPinResult ret = Controler.InputPin((byte) retrytime,(byte) key_index, acc_no);
        if(ret.commResult == CommEnum.COMMRET.NOERROR){
            // A clean exchange still needs the OK key; any other key press ends as a user cancel,
            // code 1.
            if(ret.keyType == CommEnum.POSKEYTYPE.OK){
                // The pin block bytes are turned into a string by Misc.hex2asc before being handed
                // to onSuccess.
                String block = Misc.hex2asc(ret.pinBlock);
                pinCall.onSuccess(block);
            }else {
                pinCall.onError(1,"用户取消");
            }
        }else if(ret.commResult == CommEnum.COMMRET.CANCEL){
            pinCall.onError(1,"用户取消");
        }else {
            pinCall.onError(2006,"输密错误");
        }

    }

    @Override
    public void setMPosStatusL(StatusCallback callback) {

    }

    @Override
    public void des3Encrypt(int keyIndex, int mode, String data, DesCallback desCallback) {
        //没有这个接口
    }

    @Override
    public void loadAid(String[] aids, AidCallback aidCallback) {

    }
    @Override
    public void loadCapk(String[] capks, CapkCallback capkCallback) {
    }


    @Override
    public void loadMainKey(int keyIndex, int keyType, int keyLen, String key, MainKeyCallback mainKeyCallback) {
        // 没有用
    }

    @Override
    public void loadWorkKey(int keyIndex, int keyType, int keyLen, String key, WorkKeyLoadCallback workKeyLoadCallback) {
    }
}
