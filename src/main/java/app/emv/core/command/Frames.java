package app.emv.core.command;

import app.emv.core.PacketUtil;
import app.emv.core.TlvEncoder;

import com.zaldalia.lib.util.DCCharUtils;

/**
 * A DC request frame: "LK", the BCD length, '/', the command's two bytes, the sequence, a body of
 * TLVs (hex here), ETX and XOR.
 */
final class Frames {

    static byte[] build(char cmd1, char cmd2, char seq, String bodyHex) {
        byte[] body = bodyHex.isEmpty() ? null : DCCharUtils.hexString2ByteArray(bodyHex);
        return PacketUtil.buildPacket('L', 'K', '/', cmd1, cmd2, seq, body, '\u0003');
    }

    /** A one-byte value. */
    static String tlv(String tag, int value) {
        return TlvEncoder.encodeTlv(tag, String.format("%02X", value & 0xFF));
    }

    /** A hex value; an empty one is left out. */
    static String tlv(String tag, String hex) {
        return hex == null || hex.isEmpty() ? "" : TlvEncoder.encodeTlv(tag, hex);
    }
}
