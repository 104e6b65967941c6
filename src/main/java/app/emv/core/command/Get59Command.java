package app.emv.core.command;

import com.zaldalia.lib.util.DCCharUtils;

import java.util.Map;

/**
 * 59域 (80 21): the reply's tag 01 is field 59 as text ("A2", its length in three digits, then its
 * elements); parse gives it as hex.
 */
public class Get59Command {

    public static byte[] build(char seq) {
        return Frames.build('\u0080', '!', seq, "");
    }

    public static String parse(Map<String, String> map) {
        String field = map.get("01");
        return field == null ? "" : DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray(field));
    }
}
