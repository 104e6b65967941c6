package app.emv.core.command;

import com.zaldalia.lib.inter.constant.KeyCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取动态码 (80 23): the reader reads a code within the timeout (tag 01); the reply's tag 01 is
 * the code.
 */
public class QRCodeCommand {

    public static byte[] build(char seq, int timeoutInSec) {
        return Frames.build('\u0080', '#', seq, Frames.tlv("01", timeoutInSec));
    }

    public static Map<String, String> parse(Map<String, String> map) {
        Map<String, String> result = new HashMap<String, String>();
        result.put(KeyCode.DCSWIPER_RETURN_MAP_KEY_QRCODE, map.get("01"));
        return result;
    }
}
