/*
 * Holds process-wide settings as mutable static fields that other classes read and write directly.
 * The key strings are built once, when the class loads, from hex literals. ResponseDecryptor reads
 * decryptEnabled and decryptKey, and PacketUtil.makePinBlock reads pinKey.
 */
package app.emv.core;

import com.zaldalia.lib.util.DCCharUtils;

public class Config {
    public static boolean supportAutoSwitch;
    public static String terminalSn = "";
    public static String macDesKey = "12345678";
    public static boolean classicBluetoothOnly=true;
    /**
     * Each key is stored as a String with one char per decoded byte. The shown users turn it back
     * into key bytes with StringToByteArray before building a cipher key.
     */
    public static String pinKey = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));
    public static String decryptKey = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray("31313131313131313131313131313131")));
    public static String altKey = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray("1111111111111111")));
    public static String dataKey = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));
    // when set, device responses are decrypted with decryptKey
    public static boolean decryptEnabled=false;
    public static boolean debugMode=true;
    public static boolean useBle=false;
    public static boolean supportBle=false;
    public static boolean terminalSnRead=false;

}
