package app.emv.core.command;

import com.zaldalia.lib.inter.constant.KeyCode;
import com.zaldalia.lib.util.DCCharUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备信息 (F1 01): the reply's tags 01 to 05 are, as text, the terminal's serial number, its KSN,
 * version, battery level and terminal type.
 */
public class DeviceInfoCommand {
    private static final String[] KEYS = {KeyCode.DCSWIPER_RETURN_MAP_KEY_TERMINALSN,
            KeyCode.DCSWIPER_RETURN_MAP_KEY_KSN, KeyCode.DCSWIPER_RETURN_MAP_KEY_VERSION,
            KeyCode.DCSWIPER_RETURN_MAP_KEY_BATTERY, KeyCode.DCSWIPER_RETURN_MAP_KEY_POSTYPE};

    public static byte[] build(char seq) {
        return Frames.build('\u00f1', '\u0001', seq, "");
    }

    /** The values read as text (parse level 1). */
    public static Map<String, String> parse(Map<String, String> map) {
        Map<String, String> info = new HashMap<String, String>();
        for (int i = 0; i < KEYS.length; i++) {
            String value = map.get(String.format("%02X", i + 1));
            if (value != null) {
                info.put(KEYS[i], value);
            }
        }
        return info;
    }

    /** The serial number, from values read as hex (parse level 2). */
    public static String parseAsString(Map<String, String> map) {
        String sn = map.get("01");
        return sn == null ? "" : new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(sn)));
    }
}
