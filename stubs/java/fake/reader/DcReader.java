// Stand-in for a DC card reader (no reader here): it speaks the DC SDK's "LK" frames over the
// connection's streams. A request has a BCD length, a reply a binary one; both end in ETX (03) and
// the XOR of the bytes from the length on. A reply echoes the request's type, command and sequence,
// then a two-character status ("00" done, "06" card error, "07" timeout, "01" failed) and TLVs.
// Each answer is worked out from the card it holds, its keys and its cancel key:
//   D1 21 wait up to 04 seconds for a card: 01 = 1 magnetic, 2 chip, 3 contactless, 4 cancel key;
//         a 1D 08 (cancel) request ends the wait, answered as itself
//   D1 22 / 1C 05 / 1C 08 the card that came (magnetic / chip / contactless): 5A, 5F24, 57, and for
//         a chip 5F34 and the EMV data, with a cryptogram (9F26) under the card's key
//   1E 21 PIN typed on the keypad (the card's PIN), 1A 21 PIN from the app (01, under the default
//         key): 01 = ISO format 0 PIN block under the PIN key
//   1E 03 main key (02, 16 bytes); 1E 04 working keys (02 PIN, 03 MAC, 16 bytes first, under the
//         main key); 1E 05 01 = MAC of 01 under the MAC key (XOR of 8-byte blocks, then 3DES)
//   F1 01 01 serial number, 02 KSN; 80 21 01 = field 59 ("A2" usage: 00 format, 01 terminal type,
//         02 serial number, 03 random factor, 04 cipher of it under the MAC key); 1D 09 switch off
// Every key is the default key (16 x AA, also the app's PIN transport key) until one is loaded.
package fake.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class DcReader extends FakeReader {
    private static final byte[] DEFAULT_KEY = bytes("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");

    private final String serial;
    private byte[] mainKey = DEFAULT_KEY;
    private byte[] pinKey = DEFAULT_KEY;
    private byte[] macKey = DEFAULT_KEY;
    private Card detected;
    private byte[] waiting;
    private long deadline;
    private int counter;
    private volatile boolean on = true;

    public DcReader(String serial) {
        this.serial = serial;
    }

    @Override
    public void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        waiting = null;
        while (on) {
            int n = in.available();
            if (n > 0) {
                byte[] chunk = new byte[n];
                buffer.write(chunk, 0, in.read(chunk));
                byte[] request;
                while ((request = nextRequest(buffer)) != null) {
                    send(out, answer(request));
                }
            } else if (!send(out, tick())) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static boolean send(OutputStream out, byte[] reply) throws IOException {
        if (reply == null) {
            return false;
        }
        out.write(reply);
        out.flush();
        return true;
    }

    /** The first whole request in the buffer, after its "LK"; null while it is not all there. */
    private static byte[] nextRequest(ByteArrayOutputStream buffer) {
        while (true) {
            byte[] b = buffer.toByteArray();
            int start = 0;
            while (start + 1 < b.length && !(b[start] == 'L' && b[start + 1] == 'K')) {
                start++;
            }
            int len = b.length - start >= 4 ? bcd(b[start + 2]) * 100 + bcd(b[start + 3]) : 4;
            boolean whole = len >= 4 && start + len + 6 <= b.length;
            // a length that is not BCD: this "LK" starts no request
            int keep = len < 4 ? start + 2 : whole ? start + len + 6 : start;
            buffer.reset();
            buffer.write(b, keep, b.length - keep);
            if (len >= 4) {
                return whole ? Arrays.copyOfRange(b, start, keep) : null;
            }
        }
    }

    private static int bcd(byte b) {
        int high = (b >> 4) & 0xF;
        int low = b & 0xF;
        return high > 9 || low > 9 ? -10000 : high * 10 + low;
    }

    private byte[] answer(byte[] r) {
        if (!intact(r)) {
            return reply(r, "01", "");
        }
        int end = r.length - 2;
        try {
            Map<String, byte[]> body = fields(Arrays.copyOfRange(r, 8, end));
            switch (((r[5] & 0xFF) << 8) | (r[6] & 0xFF)) {
                case 0xD121:
                    waiting = r;
                    deadline = System.currentTimeMillis() + 1000L * (body.get("04")[0] & 0xFF);
                    return tick();
                case 0xD122:
                    return cardData(r, Card.MAGNETIC, null);
                case 0x1C05:
                    return cardData(r, Card.CHIP, body);
                case 0x1C08:
                    return cardData(r, Card.CONTACTLESS, body);
                case 0x1E21:
                    return detected == null ? reply(r, "06", "") : reply(r, "00", tlv("01", pinBlock(detected.pin)));
                case 0x1A21:
                    return pinFromApp(r, des3(false, DEFAULT_KEY, body.get("01")));
                case 0x1E03:
                    return loadMainKey(r, body.get("02"));
                case 0x1E04:
                    return loadWorkKeys(r, body.get("02"), body.get("03"));
                case 0x1E05:
                    return reply(r, "00", tlv("01", hex(mac(macKey, body.get("01")))));
                case 0xF101:
                    return reply(r, "00", tlv("01", text(serial)) + tlv("02", text(ksn())));
                case 0x8021:
                    return reply(r, "00", tlv("01", text(field59())));
                case 0x1D08:
                    waiting = null;
                    return reply(r, "00", "");
                case 0x1D09:
                    on = false;
                    return reply(r, "00", "");
                default:
                    return reply(r, "01", "");
            }
        } catch (RuntimeException e) {
            return reply(r, "01", "");
        }
    }

    /** The answer to the swipe request still waiting, once a card or the cancel key comes or time runs out. */
    private byte[] tick() {
        byte[] r = waiting;
        if (r == null) {
            return null;
        }
        Card held = card;
        int type = cancelKey ? 4 : held != null ? held.entry : 0;
        if (type == 0 && System.currentTimeMillis() < deadline) {
            return null;
        }
        waiting = null;
        if (type == 0) {
            return reply(r, "07", "");
        }
        cancelKey = false;
        detected = type == 4 ? null : held;
        return reply(r, "00", tlv("01", String.format("%02X", type)));
    }

    private byte[] cardData(byte[] r, int entry, Map<String, byte[]> request) {
        Card c = detected;
        if (c == null || c.entry != entry) {
            return reply(r, "06", "");
        }
        String expiry = request == null ? c.expiry : c.expiryDate();
        String data = tlv("5A", even(c.pan)) + tlv("5F24", expiry) + tlv("57", c.track2Data());
        return reply(r, "00", request == null ? data : data + tlv("5F34", c.sequence) + emv(c, request));
    }

    private String emv(Card c, Map<String, byte[]> request) {
        counter++;
        return emv(c, hex(request.get("9F02")), hex(request.get("9C")), c.nextAtc(), counter);
    }

    /** The app's block is the PIN's length, the PIN and F padding. */
    private byte[] pinFromApp(byte[] r, byte[] block) {
        String pin = hex(block).substring(2, 2 + block[0]);
        if (detected == null) {
            return reply(r, "06", "");
        }
        return pin.matches("\\d{4,12}") ? reply(r, "00", tlv("01", pinBlock(pin))) : reply(r, "01", "");
    }

    private String pinBlock(String pin) {
        return hex(pinBlock(pinKey, pin, detected.pan));
    }

    private byte[] loadMainKey(byte[] r, byte[] key) {
        if (key == null || key.length != 16) {
            return reply(r, "01", "");
        }
        mainKey = key;
        return reply(r, "00", "");
    }

    private byte[] loadWorkKeys(byte[] r, byte[] pin, byte[] mac) {
        byte[] newPinKey = pin == null ? pinKey : workKey(pin);
        byte[] newMacKey = mac == null ? macKey : workKey(mac);
        if ((pin == null && mac == null) || newPinKey == null || newMacKey == null) {
            return reply(r, "01", "");
        }
        pinKey = newPinKey;
        macKey = newMacKey;
        return reply(r, "00", "");
    }

    private byte[] workKey(byte[] field) {
        return field.length < 16 ? null : des3(false, mainKey, Arrays.copyOf(field, 16));
    }

    private String ksn() {
        return (serial + "FFFFFFFFFFFFFFF").substring(0, 15) + String.format("%05X", counter);
    }

    private String field59() {
        String factor = String.format("%06d", RANDOM.nextInt(1000000));
        String cipher = hex(mac(macKey, (factor + serial).getBytes(StandardCharsets.US_ASCII))).substring(0, 8);
        String elements = element("00", "01") + element("01", "03") + element("02", serial)
                + element("03", factor) + element("04", cipher);
        return "A2" + String.format("%03d", elements.length()) + elements;
    }

    private static String element(String tag, String value) {
        return tag + String.format("%03d", value.length()) + value;
    }

    private static byte[] reply(byte[] r, String status, String tlvHex) {
        return frame('L', 'K', Arrays.copyOfRange(r, 4, 8), status, tlvHex);
    }
}
