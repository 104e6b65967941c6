// Stand-in for a payment card, as a fake reader reads it: its number, expiry (YYMM), service code,
// sequence number and the PIN its holder types, and how it is presented (swipe, insert or tap).
// A key derived from its number under its issuer's key gives track 2's check value and the chip's
// cryptograms; the chip counts its transactions.
package fake.reader;

import java.time.YearMonth;
import java.util.Arrays;

public class Card {
    public static final int MAGNETIC = 1;
    public static final int CHIP = 2;
    public static final int CONTACTLESS = 3;
    private static final byte[] ISSUER_KEY = FakeReader.bytes("0123456789ABCDEFFEDCBA9876543210");

    public final int entry;
    public final String pan;
    public final String expiry;
    public final String serviceCode;
    public final String pin;
    public final String sequence = "01";
    private int atc;

    public Card(String how, String pan, String expiry, String serviceCode, String pin) {
        this.entry = Arrays.asList("swipe", "insert", "tap").indexOf(how) + 1;
        if (entry == 0) {
            throw new IllegalArgumentException("a card is presented by swipe, insert or tap, not " + how);
        }
        this.pan = pan;
        this.expiry = expiry;
        this.serviceCode = serviceCode;
        this.pin = pin;
    }

    /** The card's own key. */
    public byte[] key() {
        return FakeReader.des3(true, ISSUER_KEY, FakeReader.bytes(String.format("%-32s", pan).replace(' ', 'F')));
    }

    /** Track 2: number, '=', expiry, service code, and a three-digit check value. */
    public String track2() {
        byte[] block = FakeReader.bytes(String.format("%-32s", pan + expiry + serviceCode).replace(' ', '0'));
        for (int i = 0; i < 8; i++) {
            block[i] ^= block[i + 8];
        }
        String digits = FakeReader.hex(FakeReader.des3(true, key(), Arrays.copyOf(block, 8))).replaceAll("\\D", "");
        return pan + "=" + expiry + serviceCode + (digits + "000").substring(0, 3);
    }

    /** Track 2 as a chip or reader gives it: 'D' for '=', padded with F to whole bytes. */
    public String track2Data() {
        return FakeReader.even(track2().replace('=', 'D'));
    }

    /** The expiry with the month's last day: YYMMDD. */
    public String expiryDate() {
        YearMonth month = YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2, 4)));
        return expiry + month.atEndOfMonth().getDayOfMonth();
    }

    /** The chip's application transaction counter, counted up for each transaction. */
    public synchronized int nextAtc() {
        return ++atc;
    }
}
