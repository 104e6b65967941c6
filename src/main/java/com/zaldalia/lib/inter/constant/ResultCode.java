/*
 * Lists the integer state codes the card-reader library reports for connection, scanning, device
 * info, QR code, key loading, PIN block, MAC calculation, card number, cancel key and shutdown
 * events, together with a set of result map keys. The state codes are hex literals between 0x03E9
 * (1001) and 0x0431 (1073) and are not declared in numeric order; shutdown at 0x0430 follows card
 * number at 0x0431.
 */
package com.zaldalia.lib.inter.constant;

/**
 * describe:返回集合实体类
 */
public class ResultCode {

    //连接成功
    public static final int STATE_CONNECT_SUCCESS = 0x03E9;

    /**
     * 0x03EA to 0x03EC are 1002 to 1004; together with STATE_CONNECT_SUCCESS at 1001 they equal
     * ErrorCode values 1001 to 1004, so the bare number does not tell which set it came from.
     */
    public static final int STATE_CONNECT_FAIL = 0x03EA;

    public static final int STATE_NO_CONNECTED = 0x03EB;

    public static final int STATE_DISCONNECTED = 0x03EC;

    /**
     * 0x0419 is 1049, 0x0408 is 1032, 0x0416 is 1046 and 0x0417 is 1047, so these key, PIN and MAC
     * results sit below the scan codes that start at 0x0427 (1063).
     */
    public static final int STATE_CALCMAC_TRANSMIT = 0x0419;

    public static final int STATE_ENC_PINBLOCK_TRANSMIT_RESULT = 0x0408;

    public static final int STATE_LOAD_MAINKEY_TRANSMIT_RESULT = 0x0416;

    public static final int STATE_LOAD_WORKKEY_TRANSMIT = 0x0417;

    //扫描成功
    public static final int STATE_SCAN_SUCCESS = 0x0427;

    //扫描结束
    public static final int STATE_SCAN_OVER = 0x0428;

    //获取设备基本信息
    public static final int STATE_GET_DERVICE_INFO = 0x0429;

    //获取扫描二维码信息
    public static final int STATE_GET_QRCODE_INFO = 0x042A;

    //扫描中
    public static final int STATE_SCAN_ING = 0x042C;

    //按下取消键
    public static final int STATE_PRESSCANCLE = 0x042F;
    //获取卡号结果
    public static final int STATE_GET_CARD_NUMBER_RESULT = 0x0431;

    //关机
    public static final int STATE_GET_Shutdown = 0x0430;



    /**
     * These map keys carry the same text as the same-named KeyCode constants, so either class can
     * read a map filled through the other.
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2 = "TRACK2";
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3 = "TRACK3";
    public static final String DCSWIPER_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";
    public static final String DCSWIPER_RETURN_MAP_KEY_KSN = "KSN";
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH";
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";
    public static final String DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";
    public static final String DCSWIPER_RETURN_MAP_KEY_CRDSQN = "CRDSQN";
    public static final String DCSWIPER_RETURN_MAP_KEY_RANDOM = "RANDOM";
    public static final String DCSWIPER_RETURN_MAP_KEY_BATTERY = "BATTERY";
    public static final String DCSWIPER_RETURN_MAP_KEY_VERSION = "VERSION";
    public static final String DCSWIPER_RETURN_MAP_KEY_EXPIRED = "EXPIRED";
    public static final String DCSWIPER_RETURN_MAP_KEY_POSTYPE = "POSTYPE";
    public static final String DCSWIPER_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";



    /**
     * Same value as KeyCode's TAG59 key.
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_TAG59 = "TAG59";

    /**
     * CRADTYPE is spelled as in KeyCode, so lookups through either class match.
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_CRADTYPE = "CRADTYPE";

}
