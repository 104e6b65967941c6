package app.emv.core.command;

import android.os.Handler;

import app.emv.core.EmvPacker;
import app.emv.core.TlvEncoder;

import com.zaldalia.lib.inter.constant.KeyCode;

import java.util.Map;

/**
 * PBOC card reading: 1C 05 for a chip card in the slot, 1C 08 (buildEmv) for a contactless one.
 * The request carries the transaction type (9C) and the host's TLVs (hex); the reply carries the
 * card's TLVs, which parse turns into the card map with its sequence number and field 55 (ICDATA,
 * packed by EmvPacker in the card type's mode: 2 chip, 3 contactless).
 */
public class PBOCCommand {

    public static byte[] build(char seq, int transactionType, String hostData) {
        return Frames.build('\u001c', '\u0005', seq, body(transactionType, hostData));
    }

    public static byte[] buildEmv(char seq, int transactionType, String hostData) {
        return Frames.build('\u001c', '\b', seq, body(transactionType, hostData));
    }

    private static String body(int transactionType, String hostData) {
        return TlvEncoder.encodeTlv("9C", String.format("%02d", transactionType)) + hostData;
    }

    public static Map<String, String> parse(int cmdType, Map<String, String> map, Handler mHandler) {
        Map<String, String> card = CardNumberCommand.parse(map, mHandler);
        if (card != null) {
            card.put(KeyCode.DCSWIPER_RETURN_MAP_KEY_CRDSQN, map.get("5F34"));
            card.put(KeyCode.DCSWIPER_RETURN_MAP_KEY_ICDATA, EmvPacker.buildEmvData(map, cmdType));
        }
        return card;
    }
}
