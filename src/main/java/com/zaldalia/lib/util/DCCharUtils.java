package com.zaldalia.lib.util;

import app.emv.sdk.model.LtvEntry;
import app.emv.core.model.TlvEntry;
import app.emv.core.Config;
import app.emv.core.DesCipher;
import app.emv.core.HexUtils;
import app.emv.core.PacketUtil;
import app.emv.core.TripleDesCipher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 常用的字符串，字节，字符数组处理工具类
 */
public class DCCharUtils {

    /**
     * @param b 字节数组，逐个按无符号值转换为char类型
     * @return
     */
    public static char[] ByteToCharArray(byte b[]) {

        char c[] = new char[b.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = byte2char(b[i]);
        }
        return c;
    }

    /**
     * 字符串转换为ASCII字符
     *
     * @param str 字符串
     * @return
     */
    public static char[] StringToASCIIArray(String str) {

        if (str == null) {
            char[] c = {};
            return c;
        }
        //直接调用字符串转换字符数组方法即可
        return str.toCharArray();
    }

    /**
     * 字符串 转字节流
     *
     * @param str
     * @return
     */
    public static byte[] StringToByteArray(String str) {
        int len = str.length();
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            buf[i] = (byte) str.charAt(i);
        }
        return buf;
    }

    /**
     * 字符类型转相应进制字符串
     *
     * @param before 转换前的进制
     * @param after  转换后的进制
     * @param str    待转换字符串
     * @return
     */
    public static String bigIntegerConversion(int before, int after, String str) {
        BigInteger bigInteger = new BigInteger(str, before);
        return bigInteger.toString(after);
    }

    /**
     * byte转char
     *
     * @param b byte
     * @return
     */
    public static char byte2char(byte b) {
        return (char) ((char) b & (char) 0xFF);
    }

    /**
     * byte数组转16进制字符串
     *
     * @param src
     * @return
     */
    public static String bytesToHexString(byte[] src) {

        StringBuilder stringBuilder = new StringBuilder(src.length);
        for (byte b : src) {
            String hv = Integer.toHexString(b & 0xFF);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
        }
        return stringBuilder.toString();
    }

    /**
     * 检测蓝牙版本
     *
     * @return
     */
    public static boolean checkBleVer() {

        try {
            Class.forName("android.bluetooth.BluetoothAdapter$LeScanCallback");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public static boolean checkHexStr(String str) {
        String reg = "";
        Pattern pattern = Pattern.compile(reg);
        char[] charArray = str.toCharArray();
        for (char c : charArray) {
            if (pattern.matcher("" + c).find()) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkNum(String str) {
        String reg = "[^0-9]";
        Pattern pattern = Pattern.compile(reg);
        char[] charArray = str.toCharArray();
        for (char c : charArray) {
            if (pattern.matcher("" + c).find()) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkNumIsMoney(String str) {
        String reg = "[^0-9.]";
        Pattern pattern = Pattern.compile(reg);
        char[] charArray = str.toCharArray();
        for (char c : charArray) {
            if (pattern.matcher("" + c).find()) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkNumOrZ(String str) {
        String reg = "";
        Pattern pattern = Pattern.compile(reg);
        char[] charArray = str.toCharArray();
        for (char c : charArray) {
            if (pattern.matcher("" + c).find()) {
                return false;
            }
        }
        return true;
    }

    public static String checkOutStr_21(String str) {
        try {
            char[] temp;
            int len = str.length();
            int len_e = len - 1;
            int checkValue_temp = Integer.parseInt(str.substring(len_e, len));
            int checkValue = 0;
            temp = str.substring(0, len_e).toCharArray();
            for (int i = 0; i < len_e; i++) {
                if (i % 2 == 0) {
                    checkValue += temp[i] * 2;
                } else {
                    checkValue += temp[i];
                }
            }
            int true_temp = checkValue % 10;
            true_temp = (10 - true_temp) % 10;
            if (checkValue_temp == true_temp) {

                return str.substring(0, len_e);

            } else {
                return "ERROR";
            }
        } catch (Exception e) {
            return "ERROR";
        }
    }

    public static boolean checkOutStr_LRC(String str) {
        int len = str.length();
        char headChar;
        if (len < 3) {
            return false;
        }

        String outStr = str.substring(0, len - 1);
        String endStr = str.substring(len - 1, len);

        char[] chars = outStr.toCharArray();
        int sum = 0;

        for (int i = 0; i < outStr.length(); i++) {
            sum += (int) chars[i];
        }

        String sumStr = Integer.toHexString(sum);

        int sumStrLen = sumStr.length();
        sumStr = sumStrLen > 2 ? sumStr.substring(sumStrLen - 2) : sumStr;

        Integer value = Integer.decode("" + sumStr);
        headChar = (char) value.intValue();
        char lrcChar = byte2char((byte) (~headChar + 1));
        return endStr.charAt(0) == lrcChar;
    }

    public static boolean checkOutStr_XOR(String str) {
        int len = str.length();
        char headChar = '\0';
        if (len < 3) {
            return true;
        }

        String outStr = str.substring(0, len - 1);
        String endStr = str.substring(len - 1, len);

        char[] chars = outStr.toCharArray();

        for (int i = 0; i < len - 2; i++) {
            headChar = (char) (headChar ^ chars[i]);
        }
        System.out.println("" + headChar + "" + (int) headChar);

        return endStr.charAt(0) != headChar;
    }

    public static String checkOutStr_sum(String str) {
        String outStr;
        try {
            int len = str.length();
            if (len < 3) {
                return "ERROR";
            } else {
                int len_str = len - 1;
                String outStr_temp = str.substring(0, len_str);
                String endStr_temp = str.substring(len_str, len);
                char[] chars = outStr_temp.toCharArray();
                int sum = 0;
                for (int i = 0; i < outStr_temp.length(); i++) {

                    int temp = chars[i];
                    sum += temp;
                }
                String sumStr = Integer.toHexString(sum);
                int sumStrLen = sumStr.length();
                if (sumStrLen < 2) {
                    if (endStr_temp.charAt(0) == sum) {
                        outStr = outStr_temp;
                    } else {
                        outStr = "ERROR";
                    }
                } else {
                    String sumStr_sub = sumStr.substring(sumStrLen - 2);
                    Integer decode = Integer.decode("" + sumStr_sub);
                    if (endStr_temp.charAt(0) == decode) {
                        outStr = outStr_temp;
                    } else {
                        outStr = "ERROR";
                    }
                }
            }
            return outStr;
        } catch (Exception e) {
            return "ERROR";
        }
    }

    public static String dealMoneyStr(String money) {
        String outStr;
        String s = money;

        String[] ss = s.split("\\.");
        int len = ss.length;
        StringBuilder sb = new StringBuilder();

        if (len == 1) {
            int zero = 10 - money.length();
            for (int i = 0; i < zero; i++) {
                sb.append("0");
            }
            sb.append(ss[0]);
            sb.append("00");
        } else if (len == 2) {
            int zero = 10 - ss[0].length();
            for (int i = 0; i < zero; i++) {
                sb.append("0");
            }
            sb.append(ss[0]);
            String dotStr = "";
            int dotLen = ss[1].length();

            if (dotLen > 2) {
                dotStr = ss[1].substring(0, 2);
            } else if (dotLen == 1) {
                dotStr = ss[1] + "0";
            } else if (dotLen == 2) {
                dotStr = ss[1];
            }
            sb.append(dotStr);

        } else {
            return "";
        }
        outStr = sb.toString();
        return outStr;
    }

    public static String dealStr2BINARY(String str) {
        String outStr = "";
        StringBuilder sb = new StringBuilder();
        int len = str.length();
        char temp;
        int temp1;
        for (int i = 0; i < len; i++) {
            temp = str.charAt(i);
            for (int j = 7; j >= 0; j--) {
                temp1 = byte2char((byte) (1 << j));
                temp1 = temp1 & temp;
                if (temp1 != 0) {
                    sb.append("1");
                } else {
                    sb.append("0");
                }
            }
        }
        outStr = sb.toString();
        return outStr;
    }

    public static String enc21Int(String str) {
        try {
            int len = str.length();
            char[] chars = str.toCharArray();
            int checkValue = 0;
            for (int i = 0; i < len; i++) {

                if (i % 2 == 0) {
                    checkValue += chars[i] * 2;
                } else {
                    checkValue += chars[i];
                }

            }
            int temp = checkValue % 10;
            temp = (10 - temp) % 10;
            String outStr = str + temp;
            return outStr;
        } catch (Exception e) {
            return "ERROR";
        }
    }

    public static char encLRCInt(String str) {
        int len = str.length();
        char headChar;
        char[] chars = str.toCharArray();
        int sum = 0;
        for (int i = 0; i < str.length(); i++) {
            sum += chars[i];
        }
        String sumStr = Integer.toHexString(sum);
        int sumStrLen = sumStr.length();
        sumStr = sumStrLen > 2 ? sumStr.substring(sumStrLen - 2) : sumStr;
        Integer value = Integer.decode("" + sumStr);
        headChar = (char) value.intValue();
        headChar = (char) ((byte2char((byte) ~ headChar) + 1) & 0xFF);
        return headChar;
    }

    public static String encSumInt(String str) {
        try {
            int len = str.length();
            char head;
            int sum = 0;
            char[] chars2 = str.toCharArray();

            for (int i = 0; i < str.length(); i++) {
                int temp = chars2[i];
                sum += temp;
            }

            String sumStr = Integer.toHexString(sum);
            System.out.println("sum_str::" + sumStr);
            int sumStrLen = sumStr.length();
            if (sumStrLen < 2) {
                head = (char) sum;
            } else {
                String sumStr_sub = sumStr.substring(sumStrLen - 2);
                System.out.println("sum_str_sub::" + sumStr_sub);
                Integer decode = Integer.decode("" + sumStr_sub);
                System.out.println("" + decode);
                head = (char) decode.intValue();
            }

            String outStr = str + head;
            return outStr;
        } catch (Exception e) {
            return "ERROR";
        }
    }

    public static char encXORInt(byte[] data) {

        char headChar = 0x00;

        int len = data.length;

        for (byte c : data) {
            headChar ^= byte2char(c);
        }

        return headChar;
    }

    public static byte[] getDESede(String src, String key) {
        byte DESede[] = TripleDesCipher.desEdeEncrypt(HexUtils.hexToBytes(key), HexUtils.hexToBytes(src));
        return DESede;
    }

    public static String getMac(String data) {
        byte[] chars;
        byte[] DES;

        String temp;

        int len = data.length() % 8;
        int blank = 8 - len;
        blank = (blank == 8) ? 0 : blank;
        StringBuilder strb = new StringBuilder(data);
        int i = 0;
        while (i < blank) {
            char ch = '\u0000';
            strb.append(ch);
            i++;
        }
        data = strb.toString();

        DCLogUtils.showLogD("补足8字节整数倍后的字符串::" + showResult16Str(StringToByteArray(data)));
        len = data.length();
        i = 0;
        List<String> list = new ArrayList<String>();

        while (i < len) {
            list.add(data.substring(i, i + 8));
            i += 8;
        }

        len = list.size();

        chars = new byte[]{'\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0'};
        for (i = 0; i < len; i++) {

            for (int j = 0; j < 8; j++) {
                char ch = list.get(i).charAt(j);
                //byte to char
                ch &= 0xFF;

                chars[j] = (byte) (chars[j] ^ ch);
                chars[j] &= 0xFF;

            }
            DCLogUtils.showLogD(i + "" + showResult16Str(chars));
        }

        data = showResult16Str(chars);

        DCLogUtils.showLogD("" + data);

        byte[] hexBytes = StringToByteArray(data);

        System.arraycopy(hexBytes, 0, chars, 0, 8);
        DCLogUtils.showLogD("" + showResult16Str(chars));
        DES = DesCipher.desEncrypt(StringToByteArray(Config.macDesKey), chars);
        DCLogUtils.showLogD("" + showResult16Str(DES));
        System.arraycopy(hexBytes, 8, chars, 0, 8);
        DCLogUtils.showLogD("" + showResult16Str(chars));
        for (i = 0; i < 8; i++) {
            if (DES != null) {
                chars[i] = (byte) (DES[i] ^ chars[i]);
                chars[i] &= 0xFF;
            }
        }
        DCLogUtils.showLogD("" + showResult16Str(chars));
        DES = DesCipher.desEncrypt(StringToByteArray(Config.macDesKey), chars);
        DCLogUtils.showLogD("对后八字节异或结果进行加密::" + showResult16Str(DES));
        temp = showResult16Str(DES);
        temp = temp.substring(0, 8);
        DCLogUtils.showLogD("取加密结果前四位作为MAC值::" + temp);
        temp = dealStr2BINARY(temp);

        return temp;
    }

    public static String getMac(String cipherTxt, String mac) {
        try {
            int dataLen = cipherTxt.length() % 16 != 0 ? cipherTxt.length() / 16 + 1 : cipherTxt.length() / 16;
            if (cipherTxt.length() % 16 != 0) {
                int wz = 16 - cipherTxt.length() % 16;
                StringBuilder stringBuilder = new StringBuilder(cipherTxt);
                for (int i = 0; i < wz; i++) {
                    stringBuilder.append("0");
                }
                cipherTxt = stringBuilder.toString();
            }
            //按8字节分块依次异或
            String temp = cipherTxt.substring(0, 16);
            for (int k = 1; k < dataLen; k++) {
                temp = HexUtils.xorHexStrings(temp, cipherTxt.substring(k * 16, (k + 1) * 16));
            }

            //将16进制字符串的ASCII码转为16进制字符串
            temp = HexUtils.bytesToHex(temp.getBytes(String.format("", "utf-8")));

            //使用mac对前8个字节ascii字符串进行3des加密
            byte[] desede = getDESede(temp.substring(0, 16), mac);
            if (desede == null) {
                return null;
            } else {
                desede = getDESede(HexUtils.xorHexStrings(temp.substring(16), HexUtils.bytesToHex(desede)), mac);
                if (desede == null) {
                    return null;
                } else {
                    temp = HexUtils.bytesToHex(desede);
                    temp = HexUtils.bytesToHex(temp.getBytes(String.format("", "utf-8")));
                    return temp.substring(0, 16);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] hexString2ByteArray(String hexString) {
        if (hexString == null) {
            return null;
        }

        int len = hexString.length();
        if (len % 2 != 0) {
            return null;
        }

        byte[] b = new byte[len / 2];
        String hex = null;
        for (int i = 0; i < len; i += 2) {
            hex = hexString.substring(i, i + 2);
            b[i / 2] = (byte) Integer.parseInt(hex, 16);
        }
        return b;
    }

    //    当前网络是否可用
    public static boolean isConnect(Context context) {


        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            } else {
                NetworkInfo network = cm.getActiveNetworkInfo();
                if (network != null) {
                    if (network.isConnected()) {
                        if (network.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v("error", e.toString());
        }

        return false;
    }

    //功能 判断定位服务是否开启
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                return Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE) != 0;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return !TextUtils.isEmpty(Settings.Secure.getString(context
                            .getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }

    // 按key升序拼接 返回TLV数据
    public static String map2Str(Map<Integer, String> map) {
        StringBuilder sb = new StringBuilder();
        if (map == null) {
            return sb.toString();
        }
        Set<Integer> keys = map.keySet();
        Integer[] keys_order = new Integer[keys.size()];
        keys.toArray(keys_order);
        int len = keys_order.length;
        for (int i = 0; i < len - 1; i++) {
            for (int j = i + 1; j < len; j++) {
                if (keys_order[i] > keys_order[j]) {
                    int temp = keys_order[i];
                    keys_order[i] = keys_order[j];
                    keys_order[j] = temp;
                }
            }
        }
        for (Integer key1 : keys_order) {
            sb.append(PacketUtil.encodeTlvEntry(key1, map.get(key1)));
        }
        return sb.toString();
    }

    // 解析LTV
    public static ArrayList<LtvEntry> parseLTVStr(byte[] str) {
        if (str==null){
            return null;
        }
        try {
            ArrayList<LtvEntry> entries = new ArrayList<>();
            String s = bytesToHexString(str);
            int len = s.length();
            int dataIndex = 0;
            while (dataIndex < len) {
                int lenLength = 2;
                int typeLength = 2;
                int dataLength = Integer.valueOf(s.substring(dataIndex, dataIndex + lenLength), 16);

                if (dataLength == 0) {
                    break;
                }

                String type = s.substring(dataIndex + lenLength, dataIndex + lenLength + typeLength);

                String data = s.substring(dataIndex + lenLength + typeLength, dataIndex + lenLength + typeLength + (dataLength - 1) * 2);

                DCLogUtils.showLogE("type::" + type + ",len::" + dataLength + ",value::" + data);

                LtvEntry ltvEntry = new LtvEntry();
                ltvEntry.setType(type);
                ltvEntry.setLength(dataLength);
                ltvEntry.setValue(data);
                entries.add(ltvEntry);

                dataIndex = dataIndex + lenLength + typeLength + (dataLength - 1) * 2;
            }
            return entries;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 解析TLV
    public static ArrayList<TlvEntry> praseTLVStr(byte[] str) {
        char secondTag = 0;
        try {

            ArrayList<TlvEntry> entries = new ArrayList<>();

            int strLen = str.length;

            int curIndex = 0;
            while (curIndex < strLen) {
                char tag = byte2char(str[curIndex++]);
                int tagSize = 1;
                if ((tag == 0x5F) || (tag == 0x9F) || (tag == 0xDF)) {
                    secondTag = byte2char(str[curIndex++]);
                    tagSize = 2;
                }
                if (curIndex < strLen) {

                } else {
                    DCLogUtils.showLogE("strLen::" + strLen + ">>>curIndex::" + curIndex);
                    return null;
                }

                int len = byte2char(str[curIndex++]);
                //解析长度，0x81/0x82表示后续1/2字节为长度
                if (len == 0x81) {
                    len = byte2char(str[curIndex++]);
                } else if (len == 0x82) {
                    len = byte2char(str[curIndex++]);
                    len = byte2char(str[curIndex++]) | (len << 8);
                }

                //单个tlv标记
                DCLogUtils.showLogD("" + Integer.toHexString(tag) + "" + len);

                if ((curIndex + len) <= strLen) {

                } else {
                    DCLogUtils.showLogE("strLen::" + strLen + ">>>curIndex::" + curIndex + ">>>len::" + len);
                    return null;
                }

                byte[] value = new byte[len];
                System.arraycopy(str, curIndex, value, 0, len);
                curIndex += len;
                String valuStr = showResult16Str(value);

                DCLogUtils.showLogD("" + valuStr);
                TlvEntry tlvEntry = new TlvEntry();
                tlvEntry.setTagSize(tagSize);
                tlvEntry.setTag(tag);
                tlvEntry.setSecondTag(secondTag);
                tlvEntry.setLength(len);
                tlvEntry.setValue(valuStr);

                entries.add(tlvEntry);
            }
            return entries;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static byte[] randomBytes(int n) {
        if (n <= 0) {
            return null;
        }
        byte[] bytes = new byte[n];
        Random random = new SecureRandom();

        int num;
        String hex;
        for (int i = 0; i < n; i++) {
            num = random.nextInt(256);
            hex = Integer.toHexString(num);
            bytes[i] = (byte) Integer.parseInt(hex, 16);
        }

        return bytes;

    }

    public static byte[] reverse(byte[] src) {
        byte[] dest = new byte[src.length];
        int len = src.length;
        int j = 0;
        while (j < src.length) {
            dest[len - (++j)] = src[j - 1];
        }

        return dest;
    }

    /**
     * @param buf
     * @return 以空格分隔的十六进制字符串
     */
    public static String showResult0xStr(byte[] buf) {

        StringBuilder sb = new StringBuilder();
        String strTemp;
        int len = buf.length;
        int i = 0;
        while (i < len) {
            strTemp = Integer.toHexString(buf[i]);
            int curlen = strTemp.length();
            if (curlen > 2) {
                strTemp = "" + strTemp.substring(curlen - 2);
            } else if (curlen == 1) {
                strTemp = "" + strTemp;
            } else {
                strTemp = "" + strTemp;
            }
            ++i;
            sb.append(strTemp);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * @param buf 字节流转换为16进制字符串
     * @return 16进制字符串
     */
    public static String showResult16Str(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String strTemp;
        int len = buf.length;
        int i = 0;
        while (i < len) {
            strTemp = "" + Integer.toHexString(buf[i]);
            int curlen = strTemp.length();
            if (curlen > 2) {
                strTemp = strTemp.substring(curlen - 2);
                strTemp = strTemp.toUpperCase();
            } else if (curlen == 1) {
                strTemp = "0" + strTemp;
                strTemp = strTemp.toUpperCase();
            } else {
                strTemp = strTemp.toUpperCase();
            }
            ++i;
            sb.append(strTemp);
        }
        return sb.toString();
    }

    public static String stringLen(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        value = "" + value.length();
        int len = value.length();
        for (int i = 0; i < 3 - len; i++) {
            value = "0" + value;
        }
        return value;
    }

    /**
     * @param bytes  字节流
     * @param offset 起始索引
     * @param length 长度
     * @return
     */
    public static String toHexCode(byte[] bytes, int offset, int length) {
        StringBuilder builder = new StringBuilder(2 * bytes.length);
        int end = offset + length;
        for (; ; ) {
            if (offset >= end) {
                return builder.toString().toUpperCase();
            }
            String strTmp = String.format("", bytes[offset]);
            builder.append(strTmp);
            ++offset;
        }
    }

    public static boolean verifyIP(String IP) {
        if (IP != null && !"".equals(IP)) {
            String[] IPArray = IP.split("\\.");
            if (IPArray.length != 4) {
                return false;
            }
            for (String ip1 : IPArray) {
                if (DCCharUtils.checkNum(ip1) && ip1.length() <= 3) {
                    if (ip1.length() < 1) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 按块异或（数据长度需为16的整数倍）
     * 每一次异或计算出一个结果，共blockLen次异或计算，最终生成blockLen字节的"总和"
     * @param data
     * @param blockLen 异或块长度 >0
     * @return
     */
    public static byte[] xorBytes(byte[] data, int blockLen) {
        if (data == null || data.length % 16 != 0) {
            DCLogUtils.showLogE("xorBytes data exception.");
            return null;
        }
        byte[] xoredBytes = new byte[blockLen];

        int i = 0, j = 0;
        byte temp;
        for (i = 0; i < blockLen; ++i) {
            j = i;
            temp = data[j];
            for (; j < data.length - blockLen; ) {
                temp ^= data[j += blockLen];
            }
            xoredBytes[i] = temp;
        }

        return xoredBytes;
    }

}
