// Stand-in for an Anfu card reader (no reader here): it speaks the Anfu SDK's "AF" frames over the
// connection's streams. Request and reply have a binary length (from the type to the body's end)
// and end in ETX (03) and the XOR of the bytes from the length on. A reply echoes the request's
// type, command and sequence, then a two-character status ("00" done, "06" card error, "07"
// timeout, "01" failed) and TLVs; the cancel key answers the request waiting on the holder with
// the reader's own frame, 1D 0A. Each answer is worked out from the card it holds, its keys, the
// amounts and PINs it is given and its cancel key:
//   D1 21 wait up to 04 seconds for a card: 01 its kind (1 magnetic, 2 chip, 3 contactless), 02 "1"
//         while no main key is loaded, else "0"; a 1D 08 (cancel) request ends the wait
//   D1 22 the magnetic card: 05 number, 06 expiry, 08 track 2's length, 09 track 3's (none), 0A track 2
//   1C 05 / 1C 08 the chip / contactless card: 57, 5A, 5F24, 5F34, 55 the EMV data for 9F02 and 9C
//         with a cryptogram (9F26) under the card's key, DF75 09 (go online, with a PIN)
//   1C 06 the online result: the card approves (DF75 01, 9F27 40) when the host's result 01 is 1
//         and the issuer's 8A is "00", else declines (02, 00); 77 holds its cryptogram over the
//         trade and 8A, its counter, and a DF31 result for each issuer script (71, 72)
//   1E 21 PIN typed on the keypad (the card's PIN), 1A 21 PIN from the app (01, under the default
//         key): 01 = ISO format 0 PIN block under the PIN key; 1E 22 wait up to 02 seconds for the
//         holder to type an amount: 01
//   1E 03 main key (02, 16 bytes); 1E 04 session keys (01: PIN, MAC, track, 16 bytes each, under
//         the main key); 1E 05 01 = MAC of 01 under the MAC key
//   F1 01 01 serial number, 02 init flag, 06 KSN; 80 21 59 = field 59, TLVs of text: 01 terminal
//         type, 02 serial number, 03 random factor, 04 its cipher under the MAC key
// Every key is the default key (16 x AA, also the app's PIN transport key) until one is loaded.
package fake.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

public class AnfuReader extends FakeReader {
    private static final byte[] DEFAULT_KEY = bytes("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");

    private final String serial;
    private byte[] mainKey = DEFAULT_KEY;
    private byte[] pinKey = DEFAULT_KEY;
    private byte[] macKey = DEFAULT_KEY;
    private boolean initialised;
    private Card detected;
    private Card online;
    private String onlineAmount;
    private int onlineAtc;
    private volatile String typed;
    private byte[] waiting;
    private long deadline;
    private int counter;

    public AnfuReader(String serial) {
        this.serial = serial;
    }

    /** The holder types an amount on the keypad. */
    public void typeAmount(String amount) {
        typed = amount;
    }

    @Override
    public void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        waiting = null;
        while (true) {
            int n = in.available();
            if (n > 0) {
                byte[] chunk = new byte[n];
                buffer.write(chunk, 0, in.read(chunk));
                byte[] request;
                while ((request = nextRequest(buffer)) != null) {
                    byte[] reply = answer(request);
                    if (reply != null) {
                        out.write(reply);
                    }
                }
            } else {
                byte[] reply = tick();
                if (reply == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                out.write(reply);
            }
            out.flush();
        }
    }

    /** The first whole request in the buffer, from its "AF"; null while it is not all there. */
    private static byte[] nextRequest(ByteArrayOutputStream buffer) {
        byte[] b = buffer.toByteArray();
        int start = 0;
        while (start + 1 < b.length && !(b[start] == 'A' && b[start + 1] == 'F')) {
            start++;
        }
        int end = b.length - start < 4 ? Integer.MAX_VALUE : start + 6 + (((b[start + 2] & 0xFF) << 8) | (b[start + 3] & 0xFF));
        int keep = end <= b.length ? end : start;
        buffer.reset();
        buffer.write(b, keep, b.length - keep);
        return end <= b.length ? Arrays.copyOfRange(b, start, end) : null;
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
                case 0x1E22:
                    waiting = r;
                    deadline = System.currentTimeMillis() + 1000L * (body.get(r[5] == 0x1E ? "02" : "04")[0] & 0xFF);
                    return tick();
                case 0xD122:
                    return magnetic(r);
                case 0x1C05:
                    return chip(r, Card.CHIP, body);
                case 0x1C08:
                    return chip(r, Card.CONTACTLESS, body);
                case 0x1C06:
                    return online(r, body);
                case 0x1E21:
                    return cancelKey ? cancelled(r) : pin(r, detected == null ? null : detected.pin);
                case 0x1A21:
                    byte[] block = des3(false, DEFAULT_KEY, body.get("01"));
                    return pin(r, hex(block).substring(2, 2 + block[0]));
                case 0x1E03:
                    return loadMainKey(r, body.get("02"));
                case 0x1E04:
                    return loadSessionKeys(r, body.get("01"));
                case 0x1E05:
                    return reply(r, "00", tlv("01", hex(mac(macKey, body.get("01")))));
                case 0xF101:
                    String ksn = (serial + "FFFFFFFFFFFFFFF").substring(0, 15) + String.format("%05X", counter);
                    return reply(r, "00", tlv("01", text(serial)) + tlv("02", text(initialised ? "0" : "1"))
                            + tlv("06", text(ksn)));
                case 0x8021:
                    return reply(r, "00", tlv("59", field59()));
                case 0x1D08:
                    waiting = null;
                    return reply(r, "00", "");
                default:
                    return reply(r, "01", "");
            }
        } catch (RuntimeException e) {
            return reply(r, "01", "");
        }
    }

    /** The answer to the request waiting on the holder, once a card, an amount or the cancel key comes or time runs out. */
    private byte[] tick() {
        byte[] r = waiting;
        if (r == null) {
            return null;
        }
        boolean forCard = r[5] == (byte) 0xD1;
        Card held = card;
        String amount = typed;
        boolean ready = forCard ? held != null : amount != null;
        if (!cancelKey && !ready && System.currentTimeMillis() < deadline) {
            return null;
        }
        waiting = null;
        if (cancelKey) {
            return cancelled(r);
        } else if (!ready) {
            return reply(r, "07", "");
        } else if (!forCard) {
            typed = null;
            return reply(r, "00", tlv("01", text(amount)));
        }
        detected = held;
        return reply(r, "00", tlv("01", String.format("%02X", held.entry)) + tlv("02", text(initialised ? "0" : "1")));
    }

    private byte[] cancelled(byte[] r) {
        cancelKey = false;
        return frame('A', 'F', new byte[]{'/', 0x1D, 0x0A, r[7]}, "00", "");
    }

    private byte[] magnetic(byte[] r) {
        Card c = detected;
        if (c == null || c.entry != Card.MAGNETIC) {
            return reply(r, "06", "");
        }
        String track2 = c.track2().replace('=', 'D');
        return reply(r, "00", tlv("05", even(c.pan)) + tlv("06", c.expiry)
                + tlv("08", String.format("%02X", track2.length())) + tlv("09", "00") + tlv("0A", even(track2)));
    }

    private byte[] chip(byte[] r, int entry, Map<String, byte[]> request) {
        Card c = detected;
        if (c == null || c.entry != entry) {
            return reply(r, "06", "");
        }
        online = c;
        onlineAmount = hex(request.get("9F02"));
        onlineAtc = c.nextAtc();
        counter++;
        return reply(r, "00", tlv("57", c.track2Data()) + tlv("5A", even(c.pan))
                + tlv("5F24", c.expiryDate()) + tlv("5F34", c.sequence)
                + tlv("55", emv(c, onlineAmount, hex(request.get("9C")), onlineAtc, counter)) + tlv("DF75", "09"));
    }

    /** The card's second cryptogram, after the issuer's answer, and the issuer's scripts run. */
    private byte[] online(byte[] r, Map<String, byte[]> request) {
        Card c = online;
        if (c == null) {
            return reply(r, "06", "");
        }
        online = null;
        String arc = request.containsKey("8A") ? hex(request.get("8A")) : "";
        boolean approved = request.get("01")[0] == 1 && arc.equals("3030");
        String atc = String.format("%04X", onlineAtc);
        StringBuilder answer = new StringBuilder(tlv("9F27", approved ? "40" : "00") + tlv("9F36", atc)
                + tlv("9F26", hex(mac(c.key(), bytes(onlineAmount + atc + arc)))));
        for (String script : new String[]{"71", "72"}) {
            if (request.containsKey(script)) {
                byte[] id = fields(request.get(script)).get("9F18");
                answer.append(tlv("DF31", "20" + (id == null ? "00000000" : hex(id))));
            }
        }
        return reply(r, "00", tlv("DF75", approved ? "01" : "02") + tlv("77", answer.toString()));
    }

    private byte[] pin(byte[] r, String pin) {
        if (detected == null) {
            return reply(r, "06", "");
        }
        return pin.matches("\\d{4,12}") ? reply(r, "00", tlv("01", hex(pinBlock(pinKey, pin, detected.pan))))
                : reply(r, "01", "");
    }

    private byte[] loadMainKey(byte[] r, byte[] key) {
        if (key == null || key.length != 16) {
            return reply(r, "01", "");
        }
        mainKey = key;
        initialised = true;
        return reply(r, "00", "");
    }

    private byte[] loadSessionKeys(byte[] r, byte[] keys) {
        if (keys == null || keys.length == 0 || keys.length % 16 != 0 || keys.length > 48) {
            return reply(r, "01", "");
        }
        pinKey = des3(false, mainKey, Arrays.copyOf(keys, 16));
        if (keys.length > 16) {
            macKey = des3(false, mainKey, Arrays.copyOfRange(keys, 16, 32));
        }
        return reply(r, "00", "");
    }

    private String field59() {
        String factor = String.format("%06d", RANDOM.nextInt(1000000));
        String cipher = hex(mac(macKey, bytes(text(factor + serial)))).substring(0, 8);
        return tlv("01", text("03")) + tlv("02", text(serial)) + tlv("03", text(factor)) + tlv("04", text(cipher));
    }

    private static byte[] reply(byte[] r, String status, String tlvHex) {
        return frame('A', 'F', Arrays.copyOfRange(r, 4, 8), status, tlvHex);
    }
}
