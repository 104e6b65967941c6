package app.emv.core.command;

import com.zaldalia.lib.util.DCCharUtils;

/**
 * 灌主密钥 (1E 03): the main key (02) at its index (01); the reply carries only the status.
 */
public class LoadMainKeyCommand {

    public static byte[] build(char seq, int index, byte[] key) {
        return Frames.build('\u001e', '\u0003', seq, Frames.tlv("01", index)
                + Frames.tlv("02", DCCharUtils.showResult16Str(key)));
    }
}
