package swipe;

import app.emv.core.Config;
import app.emv.core.ResponseChecker;
import app.emv.core.ResponseDecryptor;
import app.emv.core.TlvParser;
import app.emv.core.model.TlvEntry;
import app.emv.core.command.Get59Command;
import app.emv.core.command.PBOCCommand;
import app.emv.core.command.CardNumberCommand;
import app.emv.core.command.PinBlockCommand;
import app.emv.core.command.MacCommand;
import app.emv.core.command.DeviceInfoCommand;
import app.emv.core.command.QRCodeCommand;
import app.emv.core.command.StartCSwiperCommand;

import android.os.Handler;

import com.zaldalia.lib.inter.constant.ErrorCode;
import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Swipe 结果管理类
 */
public class SwipeResultManager {

    public static volatile SwipeResultManager instance = null;

    /**
     * 单例获取SwipeResultManager
     */
    public static SwipeResultManager getInstance() {
        DCLogUtils.showLogE("createDCSwipeResultManager");
        if (instance == null) {
            synchronized (SwipeResultManager.class) {
                if (instance == null) {
                    DCLogUtils.showLogD("blueResultManager is null...");
                    instance = new SwipeResultManager();
                }
            }
        }
        return instance;
    }

    /**
     * 检查返回数据是否正确
     */
    public boolean verifyResponse(byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager getDeviceInfo----------");
        //先截取数据，然后对其进行解析，并且对于错误的数据进行提示
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u001d', '\t');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
            return false;
        } else {
            if (isSuccess(data)) {
                return true;
            }
            mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
            return false;
        }
    }

    /**
     * 解析获取卡号的返回数据
     */
    public Map<String, String> getCardNumber(byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager getCardNumber----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u00d1', '"');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
            return null;
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 2);
            if ("0001".equals(receiveMap.get("0000"))) {
                mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
                return null;
            } else {
                return CardNumberCommand.parse(receiveMap, mHandler);
            }
        }
    }

    /**
     * 解析get59指令的返回数据
     */
    public String get59(byte[] revBytes) {
        DCLogUtils.showLogD("----------DCSwipeResultManager get59----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u0080', '!');
        if (isWrong) {
            return "";
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 1);//这里不需要解密
            if ("0001".equals(receiveMap.get("0000"))) {
                return "";
            } else {
                return Get59Command.parse(receiveMap);
            }
        }
    }

    /**
     * 解析PBOC标准交易的返回数据
     */
    public Map<String, String> sendPBOCStandTrans(int cmdType, byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager sendPBOCStandTrans----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u001c', '\u0005');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 2);
            if ("0001".equals(receiveMap.get("0000"))) {
                mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
            } else {
                return PBOCCommand.parse(cmdType, receiveMap, mHandler);
            }
        }
        return null;
    }

    /**
     * 解析PBOC标准交易（子类型08）的返回数据
     */
    public Map<String, String> sendPBOCStandTransEmv(int cmdType, byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager sendPBOCStandTrans----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u001c', '\b');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 2);
            if ("0001".equals(receiveMap.get("0000"))) {
                mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
            } else {
                return PBOCCommand.parse(cmdType, receiveMap, mHandler);
            }
        }
        return null;
    }

    /**
     * 获取pinBlock
     */
    public String encryptPinBlock(byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager getPinBlock27----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u001a', '!');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
            return null;
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 2);//不需要解密
            if ("0001".equals(receiveMap.get("0000"))) {
                mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
                return null;
            } else {
                return MacCommand.parse(receiveMap);
            }
        }
    }

    /**
     * 获取pinBlock（84）
     */
    public String getPinBlock(byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager getPinBlock84----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u001e', '!');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
            return null;
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 2);//不需要解密
            if ("0001".equals(receiveMap.get("0000"))) {
                mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
                return null;
            } else {
                return PinBlockCommand.parse(receiveMap, mHandler);
            }
        }
    }


    /**
     * 解析加载主密钥的返回数据
     */
    public boolean loadMainKey(byte[] revBytes) {
        DCLogUtils.showLogD("----------DCSwipeResultManager loadMainKey----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u001e', '\u0003');
        if (isWrong) {
            return false;
        } else {
            return isSuccess(data);
        }
    }

    /**
     * 解析加载密钥（子类型04）的返回数据
     */
    public boolean loadSubKey(byte[] revBytes) {
        DCLogUtils.showLogD("----------DCSwipeResultManager loadMainKey----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u001e', '\u0004');
        if (isWrong) {
            return false;
        } else {
            return isSuccess(data);
        }
    }

    /**
     * 计算Mac
     */
    public String calcMac(byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager calcMac----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u001e', '\u0005');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
            return null;
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 2);//macBlock 不解密
            if ("0001".equals(receiveMap.get("0000"))) {
                mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
                return null;
            } else {
                return MacCommand.parse(receiveMap);
            }
        }
    }

    /**
     * 获取设备信息
     */
    public String getDeviceInfo(byte[] revBytes) {
        DCLogUtils.showLogD("----------DCSwipeResultManager getDeviceInfo----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u00f1', '\u0001');
        if (isWrong) {
            return "";
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 2);
            if ("0001".equals(receiveMap.get("0000"))) {
                return "";
            } else {
                return DeviceInfoCommand.parseAsString(receiveMap);
            }
        }
    }

    /**
     * 获取设备信息详情
     */
    public Map<String, String> getDeviceInfoDetail(byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager getDeviceInfo----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u00f1', '\u0001');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
            return null;
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 1);//不需要解密
            if ("0001".equals(receiveMap.get("0000"))) {
                mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
                return null;
            } else {
                return DeviceInfoCommand.parse(receiveMap);
            }
        }
    }

    /**
     * 获得动态码QRCode
     */
    public Map<String, String> getQRCode(byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager getQRCode----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u0080', '#');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
            return null;
        } else {
            Map<String, String> receivedMap = parseResponse(data, Config.decryptEnabled, 1);
            if (receivedMap == null || "0001".equals(receivedMap.get("0000"))) {
                mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
                return null;
            } else {
                resBean.putAll(receivedMap);
                return QRCodeCommand.parse(resBean);//扫码环节
            }
        }
    }

    public Map<String, Integer> startCSwiper(byte[] revBytes, Handler mHandler) {
        DCLogUtils.showLogD("----------DCSwipeResultManager startCSwiper----------");
        byte[] data = unpackFrame(revBytes);
        Map<String, String> resBean = new HashMap<String, String>();
        boolean isWrong = ResponseChecker.checkResponseStatus(resBean, data, '\u00d1', '!');
        if (isWrong) {
            handleErrorCode(resBean.get("0000"), mHandler);
            return null;
        } else {
            Map<String, String> receiveMap = parseResponse(data, false, 1);
            if ("0001".equals(receiveMap.get("0000"))) {
                mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_FAILED);
                return null;
            } else {
                return StartCSwiperCommand.parse(receiveMap);
            }
        }
    }

    public void release() {
        instance = null;
    }

    /**
     * 将设备返回的错误码转换为Handler消息，"0009"不发送消息
     */
    public static void handleErrorCode(String errorCode, Handler mHandler) {
        int error;
        if ("0001".equals(errorCode)) {
            error = ErrorCode.DCSWIPER_ERROR_FAILED;
        } else if ("0002".equals(errorCode)) {
            error = ErrorCode.DCSWIPER_ERROR_TIMEOUT;
        } else if ("0003".equals(errorCode)) {
            error = ErrorCode.DCSWIPER_ERROR_OPERATE_CARD;
        } else if ("0007".equals(errorCode)) {
            error = ErrorCode.DCSWIPER_ERROR_CANCEL;
        } else if ("0008".equals(errorCode)) {
            error = ErrorCode.DCSWIPER_ERROR_BLUE_BREAK;
        } else if ("0009".equals(errorCode)) {
            return;
        } else if ("1000".equals(errorCode)) {
            error = ErrorCode.TRADE_VALUE_EXCEPTION_3032;
        } else {
            error = ErrorCode.DCSWIPER_ERROR_FAILED;
        }
        mHandler.sendEmptyMessage(error);
    }

    /**
     * 判断返回数据是否操作成功
     */
    public static boolean isSuccess(byte[] data) {
        return data != null && data.length > 5
                && data[4] == (byte) 0x30
                && data[5] == (byte) 0x30;
    }

    /**
     * 解析运行状态为"00"的返回数据中的TLV，失败时返回错误码0001
     */
    public static Map<String, String> parseResponse(byte[] originalData, boolean needDecrypt, int parseLevel) {
        Map<String, String> resBean = new HashMap<String, String>();
        if (originalData != null && originalData.length > 5) {

            byte runState0 = originalData[4];
            byte runState1 = originalData[5];

            if (runState0 == (byte) 0x30 && runState1 == (byte) 0x30) {
                byte[] data = new byte[originalData.length - 6];
                System.arraycopy(originalData, 6, data, 0, originalData.length - 6);
                if (needDecrypt) {
                    data = ResponseDecryptor.decryptResponse(data); //解密原始数据
                }

                ArrayList<TlvEntry> tlvList = DCCharUtils.praseTLVStr(data);
                if (tlvList != null) {
                    Map<String, String> resultMap = TlvParser.parseTlvList(tlvList, parseLevel);
                    if (resultMap != null) {
                        return resultMap;
                    }
                }
            }
        }
        resBean.put("0000", "0001");
        return resBean;
    }

    /**
     * 解包，去掉typ,len,XOR
     */
    public final byte[] unpackFrame(byte[] data) {
        if (data == null) {
            return null;
        }
        //返回码"07"和"34"直接返回原值
        if (data.length == 2 && data[0] == 0x30 && data[1] == 0x37) {
            return data;
        }
        if (data.length == 2 && data[0] == 0x33 && data[1] == 0x34) {
            return data;
        }
        if (data.length < 4) {
            DCLogUtils.showLogD("frame too short::" + data.length);
            return null;
        }
        //获取数据长度
        byte lenH = data[2];
        byte lenL = data[3];
        DCLogUtils.showLogD("BM lenH::" + (int) DCCharUtils.byte2char(lenH) + ">>>lenL::"
                + (int) DCCharUtils.byte2char(lenL));
        int dataLen = (DCCharUtils.byte2char(lenH) << 8) + DCCharUtils.byte2char(lenL);
        DCLogUtils.showLogD("dataLen::" + dataLen);
        int xor_len = dataLen + 4;//把len字节也加进来
        if (xor_len > data.length - 2) {
            DCLogUtils.showLogD("frame length mismatch::" + data.length);
            return null;
        }
        byte[] tb = new byte[xor_len];
        System.arraycopy(data, 2, tb, 0, xor_len);
        DCLogUtils.showLogD("tb::" + DCCharUtils.showResult16Str(tb));
        char[] chars = DCCharUtils.ByteToCharArray(tb);
        String xorStr = new String(chars);
        DCLogUtils.showLogD("xorStr::" + xorStr);
        if (DCCharUtils.checkOutStr_XOR(xorStr)) {
            DCLogUtils.showLogD("LRC 校验失败...");
            return null;
        }
        byte[] data_ = new byte[dataLen];
        System.arraycopy(data, 4, data_, 0, dataLen);
        return data_;
    }

}
