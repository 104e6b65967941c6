// Stand-in for a card reader's firmware (no reader here): it holds the card it is given, or none,
// and has a cancel key; serve() answers the host over one connection's streams until the link ends.
// The Bluetooth surroundings (stubs/host fake.bluetooth) put it in range and join its sockets to it.
// The helpers below are what every reader works out alike: TLVs, PIN blocks, MACs, a chip's data.
package fake.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class FakeReader {
    protected static final SecureRandom RANDOM = new SecureRandom();
    protected volatile Card card;
    protected volatile boolean cancelKey;

    /** Puts a card to the reader (swiped, inserted or tapped, as the card says); null takes it away. */
    public void hold(Card card) {
        this.card = card;
    }

    /** The holder presses the cancel key. */
    public void pressCancel() {
        cancelKey = true;
    }

    /** Serves one connection; it returns or throws when the link ends. */
    public abstract void serve(InputStream fromHost, OutputStream toHost) throws IOException;

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** A BER-TLV of a tag and a value, in hex. */
    public static String tlv(String tag, String hex) {
        int n = hex.length() / 2;
        return tag + (n > 127 ? "81" : "") + String.format("%02X", n) + hex;
    }

    /** ISO 9564 format 0 with the card number, under the PIN key. */
    public static byte[] pinBlock(byte[] pinKey, String pin, String pan) {
        byte[] block = bytes(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] account = bytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            block[i] ^= account[i];
        }
        return des3(true, pinKey, block);
    }

    /** 3DES-ECB under a double-length key (K1 K2 K1). */
    public static byte[] des3(boolean encrypt, byte[] key16, byte[] data) {
        try {
            byte[] key = new byte[24];
            System.arraycopy(key16, 0, key, 0, 16);
            System.arraycopy(key16, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A reply frame: the start bytes, a two-byte binary length, the head (type, command, sub
     * command, sequence), the status, the TLVs, ETX and the XOR of all after the start bytes.
     */
    public static byte[] frame(char start1, char start2, byte[] head, String status, String tlvHex) {
        byte[] tlv = bytes(tlvHex);
        int len = 6 + tlv.length;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(start1);
        frame.write(start2);
        frame.write(len >> 8);
        frame.write(len);
        frame.write(head, 0, 4);
        frame.write(status.charAt(0));
        frame.write(status.charAt(1));
        frame.write(tlv, 0, tlv.length);
        frame.write(3);
        frame.write(xor(frame.toByteArray(), frame.size() - 1));
        return frame.toByteArray();
    }

    /** The XOR of a frame's bytes after its two start bytes, up to end (exclusive). */
    private static byte xor(byte[] frame, int end) {
        byte xor = 0;
        for (int i = 2; i < end; i++) {
            xor ^= frame[i];
        }
        return xor;
    }

    /** Whether a request ends with ETX and the XOR of its bytes before it. */
    protected static boolean intact(byte[] r) {
        int end = r.length - 2;
        return r[end] == 3 && r[end + 1] == xor(r, end);
    }

    /** The TLVs of a request's body, by tag (hex). */
    public static Map<String, byte[]> fields(byte[] b) {
        Map<String, byte[]> map = new HashMap<>();
        int i = 0;
        while (i < b.length) {
            int t = b[i] & 0xFF;
            int tagSize = t == 0x5F || t == 0x9F || t == 0xDF ? 2 : 1;
            String tag = hex(Arrays.copyOfRange(b, i, i + tagSize));
            i += tagSize;
            int n = b[i++] & 0xFF;
            if (n == 0x81) {
                n = b[i++] & 0xFF;
            } else if (n == 0x82) {
                n = ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
                i += 2;
            }
            map.put(tag, Arrays.copyOfRange(b, i, i + n));
            i += n;
        }
        return map;
    }

    /** The XOR of the data's 8-byte blocks, under the key. */
    public static byte[] mac(byte[] key, byte[] data) {
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i++) {
            block[i % 8] ^= data[i];
        }
        return des3(true, key, block);
    }

    /**
     * A chip's data for a trade (field 55): the terminal's amount (12 digits) and trade type, and
     * the card's cryptogram (9F26) over them under its key, with its transaction counter (atc);
     * counter is the reader's own.
     */
    public static String emv(Card c, String amount, String type, int atc, int counter) {
        byte[] unpredictable = new byte[4];
        RANDOM.nextBytes(unpredictable);
        String[][] signed = {{"9F02", amount}, {"9F03", "000000000000"}, {"9F1A", "0156"},
                {"95", "0000000000"}, {"5F2A", "0156"}, {"9A", new SimpleDateFormat("yyMMdd").format(new Date())},
                {"9C", type}, {"9F37", hex(unpredictable)}, {"82", "7C00"}, {"9F36", String.format("%04X", atc)}};
        StringBuilder data = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (String[] t : signed) {
            data.append(tlv(t[0], t[1]));
            values.append(t[1]);
        }
        return data + tlv("9F26", hex(mac(c.key(), bytes(values.toString())))) + tlv("9F27", "80")
                + tlv("9F10", "07010103A00000") + tlv("84", "A000000333010101") + tlv("9F33", "E0E1C8")
                + tlv("9F34", "420300") + tlv("9F35", "22") + tlv("9F41", String.format("%08d", counter));
    }

    /** Text as hex of its characters. */
    public static String text(String s) {
        return hex(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Digits padded with F to whole bytes. */
    public static String even(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }
}
