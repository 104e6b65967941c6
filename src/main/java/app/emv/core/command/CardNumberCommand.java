package app.emv.core.command;

import android.os.Handler;
import android.text.TextUtils;

import com.zaldalia.lib.inter.constant.ErrorCode;
import com.zaldalia.lib.inter.constant.KeyCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 读磁条卡 (D1 22): the card just swiped. The reply's 5A (card number), 5F24 (expiry, YYMM first)
 * and 57 (track 2, 'D' between the card number and the rest) are BCD padded with F.
 */
public class CardNumberCommand {

    public static byte[] build(char seq) {
        return Frames.build('\u00d1', '"', seq, "");
    }

    public static Map<String, String> parse(Map<String, String> map, Handler mHandler) {
        String pan = unpad(map.get("5A"));
        String track2 = unpad(map.get("57"));
        if (TextUtils.isEmpty(pan)) {
            mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_READ_CARDNUMBER);
            return null;
        }
        if (TextUtils.isEmpty(track2)) {
            mHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_READ_TRACK2);
            return null;
        }
        String expiry = map.get("5F24");
        Map<String, String> card = new HashMap<String, String>();
        card.put(KeyCode.DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, pan);
        card.put(KeyCode.DCSWIPER_RETURN_MAP_KEY_EXPIRED, expiry != null && expiry.length() > 4 ? expiry.substring(0, 4) : expiry);
        card.put(KeyCode.DCSWIPER_RETURN_MAP_KEY_TRACK2, track2);
        return card;
    }

    private static String unpad(String bcd) {
        return bcd == null ? null : bcd.replaceAll("F+$", "");
    }
}
