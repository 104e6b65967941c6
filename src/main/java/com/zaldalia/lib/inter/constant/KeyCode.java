/*
 * Holds the string keys under which the card-reader library stores fields in its result maps. The
 * fields include track data, card number and type, KSN, battery, versions, IC data, QR code,
 * terminal serial number and TAG59. Keys are plain case-sensitive strings, so a lookup must use
 * exactly the text shown, spelling included. Most values repeat the last part of the constant
 * name, but the reserve keys carry the prefix KEY_RESERVE_. ResultCode declares several of the
 * same keys with identical values.
 */
package com.zaldalia.lib.inter.constant;

/**
 * describe:返回map集合key值实体类
 * <p>
 * 刷卡器操作结果MAP定义
 */
public class KeyCode {

    // 磁道2
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2 = "TRACK2";

    // 磁道三
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3 = "TRACK3";

    // 卡号
    public static final String DCSWIPER_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";

    // 是否需要密码
    public static final String DCSWIPER_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";

    // 卡类型
    public static final String DCSWIPER_RETURN_MAP_KEY_CRADTYPE = "CRADTYPE";

    // 系列号
    public static final String DCSWIPER_RETURN_MAP_KEY_KSN = "KSN";

    // 磁道2数据长度
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH";

    // 磁道3数据长度
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";

    // IC卡标志
    public static final String DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";

    // ---IC卡序列号
    public static final String DCSWIPER_RETURN_MAP_KEY_CRDSQN = "CRDSQN";

    // ---密文随机数
    public static final String DCSWIPER_RETURN_MAP_KEY_RANDOM = "RANDOM";

    // 电池电量
    public static final String DCSWIPER_RETURN_MAP_KEY_BATTERY = "BATTERY";

    // 版本号
    public static final String DCSWIPER_RETURN_MAP_KEY_VERSION = "VERSION";

    // 卡有效期
    public static final String DCSWIPER_RETURN_MAP_KEY_EXPIRED = "EXPIRED";

    /**
     * IC卡数据
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_ICDATA = "ICDATA";

    /**
     * 终端类型
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_POSTYPE = "POSTYPE";

    // 扫码返回二维码数据
    public static final String DCSWIPER_RETURN_MAP_KEY_QRCODE = "QRCODE";

    // 固件版本号
    public static final String DCSWIPER_RETURN_MAP_KEY_FIRMARE_VERSION = "FIRMARE_VERSION";
    /**
     * Unlike the other keys this one is mixed case, so map lookups with PINPADID or pinpadid will
     * miss it.
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_PinpadID = "PinpadID";


    /**
     * 用于返回/传递 终端标识号
     *
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";

    // TAG59数据
    public static final String DCSWIPER_RETURN_MAP_KEY_TAG59 = "TAG59";


    /**
     * 保留08 自定义
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_RESERVE_08 = "KEY_RESERVE_08";

    /**
     * 保留09 自定义
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_RESERVE_09 = "KEY_RESERVE_09";

    /**
     * 保留0A 自定义
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_RESERVE_0A = "KEY_RESERVE_0A";

    /**
     * 保留0B 自定义
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_RESERVE_0B = "KEY_RESERVE_0B";

    /**
     * 保留0C 自定义
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_RESERVE_0C = "KEY_RESERVE_0C";

    /**
     * 保留0D 自定义
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_RESERVE_0D = "KEY_RESERVE_0D";
}
