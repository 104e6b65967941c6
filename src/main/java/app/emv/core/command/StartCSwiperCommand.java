package app.emv.core.command;

import com.zaldalia.lib.util.DCCharUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动刷卡 (D1 21): the reader waits for a card. The request carries the mode (01), the amount as
 * 12 BCD digits (02), the card kinds taken (03) and the timeout in seconds (04); the reply's tag 01
 * is what came: 1 a magnetic card, 2 a chip card, 3 a contactless card, 4 the cancel key.
 */
public class StartCSwiperCommand {

    public static byte[] build(char seq, int mode, String comData, char typeAlt, int timeoutInSec) {
        return Frames.build('\u00d1', '!', seq, Frames.tlv("01", mode)
                + Frames.tlv("02", DCCharUtils.dealMoneyStr(comData))
                + Frames.tlv("03", typeAlt) + Frames.tlv("04", timeoutInSec));
    }

    public static Map<String, Integer> parse(Map<String, String> map) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        String type = map.get("01");
        if (type != null && type.length() > 0) {
            result.put("01", (int) type.charAt(0));
        }
        return result;
    }
}
