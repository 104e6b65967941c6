// Stand-in for the card reader that the reader plug-in (fake.plugin.ReaderPlugin) drives (no reader
// here): it speaks text lines, one command or answer a line, over the connection's streams, and
// answers from its card, its keypad and its cancel key:
//   INFO        -> INFO <serial number> <KSN> <1 with a keypad, else 0>
//   SWIPE       waits for a card, then -> CARD <entry 1 swipe, 2 insert, 3 tap> <track 2 under the
//               track key> <random number> <chip data or -> <PIN block or -> <KSN>;
//               or, on the cancel key, -> CANCEL
//   STOP        ends the wait
//   SHOW <text> shows the text on its screen
// Track 2 ('=' as D, F-padded) and the PIN typed on its keypad (ISO format 0 with the card number)
// are under its key, 16 x AA. The chip data (5F34, 9F36, 9F37, 9F26) comes from the card: the
// cryptogram is the card key's 3DES of the counter, the random number and 8000. The KSN's last five
// digits count the cards read.
package fake.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class PluginReader extends FakeReader {
    public static final byte[] KEY = bytes("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");

    private final String serial;
    private final boolean keypad;
    private final SecureRandom random = new SecureRandom();
    private volatile String screen = "";
    private int counter;

    public PluginReader(String serial, boolean keypad) {
        this.serial = serial;
        this.keypad = keypad;
    }

    /** What its screen shows. */
    public String screen() {
        return screen;
    }

    @Override
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        boolean waiting = false;
        while (true) {
            Card held = card;
            if (in.available() > 0) {
                int c = in.read();
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String[] words = line.toString().split(" ", 2);
                line.setLength(0);
                switch (words[0]) {
                    case "INFO":
                        send(out, "INFO " + serial + " " + ksn() + " " + (keypad ? 1 : 0));
                        break;
                    case "SWIPE":
                        waiting = true;
                        break;
                    case "STOP":
                        waiting = false;
                        break;
                    case "SHOW":
                        screen = words.length > 1 ? words[1] : "";
                        break;
                }
            } else if (waiting && (cancelKey || held != null)) {
                waiting = false;
                send(out, cancelKey ? "CANCEL" : read(held));
                cancelKey = false;
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private String read(Card c) {
        counter++;
        byte[] number = new byte[4];
        random.nextBytes(number);
        String rnd = hex(number);
        String chip = "-";
        if (c.entry != Card.MAGNETIC) {
            String atc = String.format("%04X", c.nextAtc());
            chip = tlv("5F34", c.sequence) + tlv("9F36", atc) + tlv("9F37", rnd)
                    + tlv("9F26", hex(des3(true, c.key(), bytes(atc + rnd + "8000"))));
        }
        String track = hex(des3(true, KEY, bytes(padded(c.track2().replace('=', 'D')))));
        return "CARD " + c.entry + " " + track + " " + rnd + " " + chip + " " + (keypad ? hex(pinBlock(KEY, c.pin, c.pan)) : "-") + " " + ksn();
    }

    private String ksn() {
        return (serial + "FFFFFFFFFFFFFFF").substring(0, 15) + String.format("%05X", counter);
    }

    /** F-padded to whole 8-byte blocks. */
    private static String padded(String digits) {
        return digits + "FFFFFFFFFFFFFFFF".substring(0, (16 - digits.length() % 16) % 16);
    }
}
