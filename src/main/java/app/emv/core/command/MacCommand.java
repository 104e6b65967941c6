package app.emv.core.command;

import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

import java.util.Map;

/**
 * 计算MAC (1E 05): the data goes in tag 01; the reply's tag 01 is its MAC under the reader's MAC
 * key (the reply to a PIN from the app is read the same way).
 */
public class MacCommand {

    public static byte[] build(char seq, byte[] macBlock, boolean forLogging) {
        String data = DCCharUtils.showResult16Str(macBlock);
        if (forLogging) {
            DCLogUtils.showLogD("macBlock::" + data);
        }
        return Frames.build('\u001e', '\u0005', seq, Frames.tlv("01", data));
    }

    public static String parse(Map<String, String> map) {
        return map.get("01");
    }
}
