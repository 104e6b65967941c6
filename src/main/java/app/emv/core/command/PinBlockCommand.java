package app.emv.core.command;

import android.os.Handler;
import android.text.TextUtils;

import com.zaldalia.lib.inter.constant.ErrorCode;
import com.zaldalia.lib.util.DCCharUtils;

import java.util.Map;

/**
 * PIN blocks. "84" (1E 21): the holder types the PIN on the reader's keypad, which shows the
 * amount; "27" (1A 21): the app hands over the PIN it took, encrypted under the transport key
 * (PacketUtil.makePinBlock). Either reply carries the PIN block under the reader's PIN key in
 * tag 01.
 */
public class PinBlockCommand {

    public static byte[] build(char seq, int cardType, int pinTimeout, String amount, int transType) {
        return Frames.build('\u001e', '!', seq, Frames.tlv("01", cardType) + Frames.tlv("02", pinTimeout)
                + Frames.tlv("03", DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray(amount)))
                + Frames.tlv("04", transType));
    }

    public static byte[] build(char seq, byte[] pinBlock, int cardType) {
        return Frames.build('\u001a', '!', seq, Frames.tlv("01", DCCharUtils.showResult16Str(pinBlock))
                + Frames.tlv("02", cardType));
    }

    public static String parse(Map<String, String> map, Handler mHandler) {
        String pinBlock = map.get("01");
        if (TextUtils.isEmpty(pinBlock)) {
            mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_data_parse);
            return null;
        }
        return pinBlock;
    }
}
