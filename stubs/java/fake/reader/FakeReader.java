// Stand-in for a card reader's firmware (no reader here): it holds the card it is given, or none,
// and has a cancel key; serve() answers the host over one connection's streams until the link ends.
// The Bluetooth surroundings (stubs/host fake.bluetooth) put it in range and join its sockets to it.
package fake.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class FakeReader {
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
}
