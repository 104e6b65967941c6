// Stand-in for a MoreFun card reader (no reader here). No MoreFun frame is known, so MoreFun's SDK
// stand-in (com.mf.mpos.pub.Controler) works it at its API: it finds the reader in the Bluetooth
// surroundings by MAC and calls it. On a byte link (RFCOMM, BLE, the audio jack) it sends back
// what it gets, as a loop-back test does. The reader holds the card it is given, its keys and its
// cancel key, and works out what a reader would:
//   waitCard  a card presented in one of the modes asked for (bits: 1 contactless, 2 chip,
//             4 magnetic; a card presented otherwise is not read), or else the cancel key, the
//             host's cancel, the link's end or the time running out; the card read, with a fresh
//             random, makes the session, until reset
//   typePin   the holder of the card there types its PIN (with the same other ends)
//   pinBlock  ISO 9564 format 0 with the card number given, under the PIN key
//   mac       CBC-MAC (3DES) of the data, zero-padded, under the MAC key
//   emv       the EMV data of the session's chip or contactless card for an amount: terminal
//             data, the card's counter, and a cryptogram (9F26) under the card's key over the
//             amounts, country, TVR, currency, date, type, unpredictable number, AIP and counter
//   tusn      its serial number, a random factor (the card number's last 6 digits, or random
//             digits) and the factor's cipher under the MAC key
//   loadWorkKeys  48 bytes: MAC key, track key (unused: tracks are given in clear), PIN key
// Every key is the default key (16 x 11) until one is loaded.
package fake.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class MfReader extends FakeReader {
    /** How a wait ended. */
    public enum Outcome { DONE, CANCEL_KEY, CANCELLED, DISCONNECTED, TIMEOUT }

    private static final byte[] DEFAULT_KEY = bytes("11111111111111111111111111111111");

    public final String serial;
    public final String version;
    public final String psam;
    public final int battery = 100;
    public volatile boolean connected;
    private volatile boolean interrupted;
    private byte[] macKey = DEFAULT_KEY;
    private byte[] pinKey = DEFAULT_KEY;
    private int counter;
    private volatile Card read;
    private volatile String randomData;
    private volatile Map<String, String> emv;
    private volatile String typed;

    public MfReader(String serial, String version) {
        this.serial = serial;
        this.version = version;
        this.psam = String.format("%08X", serial.hashCode());
    }

    @Override
    public void serve(InputStream fromHost, OutputStream toHost) throws IOException {
        byte[] chunk = new byte[256];
        while (true) {
            if (fromHost.available() > 0) {
                toHost.write(chunk, 0, fromHost.read(chunk));
                toHost.flush();
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The host's cancel: ends the wait under way. */
    public void interrupt() {
        interrupted = true;
    }

    private Outcome await(int seconds, BooleanSupplier done) {
        interrupted = false;
        long deadline = System.currentTimeMillis() + 1000L * seconds;
        while (true) {
            if (!connected) {
                return Outcome.DISCONNECTED;
            } else if (interrupted) {
                return Outcome.CANCELLED;
            } else if (cancelKey) {
                cancelKey = false;
                return Outcome.CANCEL_KEY;
            } else if (done.getAsBoolean()) {
                return Outcome.DONE;
            } else if (System.currentTimeMillis() >= deadline) {
                return Outcome.TIMEOUT;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return Outcome.CANCELLED;
            }
        }
    }

    public Outcome waitCard(int modes, int seconds) {
        Card[] came = new Card[1];
        Outcome outcome = await(seconds,
                () -> (came[0] = card) != null && (modes & (1 << (3 - came[0].entry))) != 0);
        if (outcome == Outcome.DONE) {
            reset();
            randomData = hex(random(8));
            read = came[0];
        }
        return outcome;
    }

    public Outcome typePin(int seconds) {
        Card[] holder = new Card[1];
        Outcome outcome = await(seconds, () -> (holder[0] = card) != null);
        typed = outcome == Outcome.DONE ? holder[0].pin : null;
        return outcome;
    }

    /** The PIN typed last. */
    public String typed() {
        return typed;
    }

    public byte[] pinBlock(String pan) {
        return pinBlock(pinKey, typed, pan);
    }

    /** The session's card, or null. */
    public Card session() {
        return read;
    }

    public String randomData() {
        return randomData;
    }

    /** The session's EMV data, once worked out. */
    public Map<String, String> emvData() {
        return emv;
    }

    public void reset() {
        read = null;
        emv = null;
    }

    public byte[] random(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public synchronized boolean loadWorkKeys(byte[] block) {
        if (block.length != 48) {
            return false;
        }
        macKey = Arrays.copyOfRange(block, 0, 16);
        pinKey = Arrays.copyOfRange(block, 32, 48);
        return true;
    }

    public synchronized byte[] mac(byte[] data) {
        return cbcMac(macKey, data);
    }

    private static byte[] cbcMac(byte[] key, byte[] data) {
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i += 8) {
            for (int j = 0; j < 8 && i + j < data.length; j++) {
                block[j] ^= data[i + j];
            }
            block = des3(true, key, block);
        }
        return block;
    }

    /** The EMV data for the session's card, or null for none or a magnetic one. */
    public synchronized Map<String, String> emv(long amount, boolean sale) {
        Card c = read;
        if (c == null || c.entry == Card.MAGNETIC) {
            return null;
        }
        counter++;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("9F02", String.format("%012d", amount));
        data.put("9F03", "000000000000");
        data.put("9F1A", "0156");
        data.put("95", "0000000000");
        data.put("5F2A", "0156");
        data.put("9A", new SimpleDateFormat("yyMMdd").format(new Date()));
        data.put("9C", sale ? "00" : "31");
        data.put("9F37", hex(random(4)));
        data.put("82", "7C00");
        data.put("9F36", String.format("%04X", c.nextAtc()));
        data.put("9F26", hex(cbcMac(c.key(), bytes(String.join("", data.values())))));
        data.put("9F27", "80");
        data.put("9F10", "07010103A00000");
        data.put("84", "A000000333010101");
        data.put("9F33", "E0E1C8");
        data.put("9F34", "420300");
        data.put("9F35", "22");
        data.put("9F1E", hex(("00000000" + serial).substring(serial.length()).getBytes(StandardCharsets.US_ASCII)));
        data.put("9F09", "0030");
        data.put("9F63", (c.pan.substring(0, 6) + "00000000000000000000000000").substring(0, 32));
        data.put("9F41", String.format("%08d", counter));
        emv = data;
        return data;
    }

    /** The terminal's unique serial number, a random factor and the factor's cipher. */
    public String[] tusn(String pan) {
        String factor = pan != null && pan.length() >= 6 ? pan.substring(pan.length() - 6)
                : String.format("%06d", RANDOM.nextInt(1000000));
        String cipher = hex(mac((factor + serial).getBytes(StandardCharsets.US_ASCII))).substring(0, 8);
        return new String[] {serial, factor, cipher};
    }
}
