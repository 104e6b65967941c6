/*
 * Declares the integer error and status codes used by the card-reader library and turns them into
 * Chinese text for display. The codes form two bands. Decimal 2000 to 2008 cover transaction,
 * Bluetooth, location and parsing conditions. Hex 0x03E8 to 0x03F3 (1000 to 1011) plus 0x03FE
 * (1022) cover reader and card results. obtainErrMsg is the only logic, a pure lookup that keeps
 * no state.
 */
package com.zaldalia.lib.inter.constant;

/**
 * describe:错误以及提示信息实体类
 */
public class ErrorCode {

    /**
     * 交易请求被拒绝
     */
    public static final int DCSWIPER_ERROR_TRANS_REFUSE = 2000;

    /**
     * 服务不允许
     */
    public static final int DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW = 2001;

    /**
     * 交易异常
     */
    public static final int DCSWIPER_ERROR_TRANS_EXCEPTION = 2002;

    /**
     * 蓝牙服务没有打开
     */
    public static final int DCSWIPER_ERROR_BLT_SERVICE_DONT_USE = 2003;

    /**
     * 不支持蓝牙ble,强制设置为传统蓝牙
     */
    public static final int DCSWIPER_ERROR_BLE_NO_GAIN = 2004;

    /**
     * 原流程取消指令
     */
    public static final int DCSWIPER_ERROR_CANCEL = 2005;

    /**
     * 蓝牙断开连接
     */
    public static final int DCSWIPER_ERROR_BLUE_BREAK = 2006;

    /**
     * 定位开关没有开启
     */
    public static final int DCSWIPER_ERROR_locate = 2007;

    /**
     * 数据解析失败
     */
    public static final int DCSWIPER_ERROR_data_parse = 2008;


    /**
     * 0x03E8 is 1000 and each following constant adds one, up to 0x03F3 at 1011; 0x03E9 to 0x03EC
     * reuse the numbers that ResultCode gives to connection states.
     */
    public static final int DCSWIPER_ERROR_OK = 0x03E8;//成功
    public static final int DCSWIPER_ERROR_FAILED = 0x03E9;//一般错误
    public static final int DCSWIPER_ERROR_READ_CARDNUMBER = 0x03EA;//读卡号错误
    public static final int DCSWIPER_ERROR_READ_TRACK1 = 0x03EB;//读磁道1错误
    public static final int DCSWIPER_ERROR_READ_TRACK2 = 0x03EC;//读磁道2错误
    public static final int DCSWIPER_ERROR_READ_TRACK3 = 0x03ED;//读磁道3错误
    public static final int DCSWIPER_ERROR_SWIPER_IC = 0x03EE;//请刷IC卡
    public static final int DCSWIPER_ERROR_TRANSMITING = 0x03EF;//设备正在通信中
    public static final int DCSWIPER_ERROR_OPERATE_CARD = 0x03F0;//卡操作错误
    public static final int DCSWIPER_ERROR_PARAM = 0x03F1;//参数错误
    public static final int DCSWIPER_ERROR_NEED_SWIPER = 0x03F2;//需要刷卡
    public static final int DCSWIPER_ERROR_TIMEOUT = 0x03F3;//操作超时
    /**
     * 0x03FE is 1022, leaving 1012 to 1021 unassigned in this class.
     */
    public static final int TRADE_VALUE_EXCEPTION_3032 = 0x03FE;//3032错误



    /**
     * The switch compares against the constants above, so renumbering one changes which text it
     * returns; a value with no case, such as 1049, returns the empty string it started with.
     */
    public static String obtainErrMsg(int nRet) {
        String result = "";
        switch (nRet) {
            case DCSWIPER_ERROR_OK:
                result = "成功";
                break;
            case DCSWIPER_ERROR_FAILED:
                result = "一般错误";
                break;
            case DCSWIPER_ERROR_READ_CARDNUMBER:
                result = "读卡号错误";
                break;
            case DCSWIPER_ERROR_READ_TRACK1:
                result = "读磁道1错误";
                break;
            case DCSWIPER_ERROR_READ_TRACK2:
                result = "读磁道2错误";
                break;
            case DCSWIPER_ERROR_READ_TRACK3:
                result = "读磁道3错误";
                break;
            case DCSWIPER_ERROR_SWIPER_IC:
                result = "请刷IC卡";
                break;
            case DCSWIPER_ERROR_TRANSMITING:
                result = "设备正在通信中";
                break;
            case DCSWIPER_ERROR_OPERATE_CARD:
                result = "卡操作错误";
                break;
            case DCSWIPER_ERROR_PARAM:
                result = "参数错误";
                break;
            case DCSWIPER_ERROR_NEED_SWIPER:
                result = "需要刷卡";
                break;
            case DCSWIPER_ERROR_TIMEOUT:
                result = "操作超时";
                break;
            case TRADE_VALUE_EXCEPTION_3032:
                result = "3032错误";
                break;

            // Cases for the decimal 2000 band follow; callers showing this text should not expect
            // it to match the doc comments above word for word.
            case DCSWIPER_ERROR_TRANS_REFUSE:
                result = "交易拒绝";
                break;
            case DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW:
                result = "服务不允许";
                break;
            case DCSWIPER_ERROR_TRANS_EXCEPTION:
                result = "交易异常";
                break;
            case DCSWIPER_ERROR_BLT_SERVICE_DONT_USE:
                result = "蓝牙没有打开";
                break;
            case DCSWIPER_ERROR_BLE_NO_GAIN:
                result = "不支持蓝牙ble,强制设置为传统蓝牙";
                break;
            case DCSWIPER_ERROR_CANCEL:
                result = "原流程取消指令";
                break;
            case DCSWIPER_ERROR_locate:
                result = "定位开关没有开启";
                break;
            case DCSWIPER_ERROR_data_parse:
                result = "数据解析失败";
                break;

        }
        // Returns the empty string, never null, when nothing matched.
        return result;
    }

}
