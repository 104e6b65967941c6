// Stand-in for the NFC field (no radio here): a contactless card held to the phone. tap(card) gives
// the ACTION_TECH_DISCOVERED intent the system would hand the app, with an IsoDep tag for the card;
// the Robolectric shadow of IsoDep (named in robolectric.properties) answers from the card's chip:
//   80 A8 (GET PROCESSING OPTIONS), data 83 0A <amount, 6 bytes BCD> <unpredictable number, 4 bytes>
//     -> 77 {9F27 80, 9F36 counter, 9F26 cryptogram, 57 track 2, 5F34 sequence number} 90 00
//   the cryptogram: amount and counter under the card's key (3DES), XOR the number and 80000000,
//   under the card's key again; any other command -> 6D 00; a card no longer there -> TagLostException
package fake.nfc;

import static fake.reader.FakeReader.bytes;
import static fake.reader.FakeReader.des3;
import static fake.reader.FakeReader.hex;
import static fake.reader.FakeReader.tlv;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import fake.reader.Card;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NfcField {
    private static final Map<String, Card> cards = new HashMap<>();

    /** Holds the card to the phone: the intent of its tag. */
    public static synchronized Intent tap(Card card) {
        byte[] id = new byte[7];
        new SecureRandom().nextBytes(id);
        cards.put(hex(id), card);
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, id);
    }

    /** Takes every card away (a test's end). */
    public static synchronized void clear() {
        cards.clear();
    }

    private static synchronized Card card(Tag tag) {
        return cards.get(hex(tag.getId()));
    }

    @Implements(IsoDep.class)
    public static class Chip extends ShadowIsoDep {
        private Tag tag;

        @Implementation
        @Override
        protected void __constructor__(Tag tag) {
            this.tag = tag;
        }

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) throws IOException {
            Card card = card(tag);
            if (card == null || !isConnected()) {
                throw new TagLostException();
            }
            if (apdu.length < 17 || apdu[0] != (byte) 0x80 || apdu[1] != (byte) 0xA8) {
                return bytes("6D00");
            }
            String atc = String.format("%04X", card.nextAtc());
            byte[] block = des3(true, card.key(), bytes(hex(Arrays.copyOfRange(apdu, 7, 13)) + atc));
            byte[] next = bytes(hex(Arrays.copyOfRange(apdu, 13, 17)) + "80000000");
            for (int i = 0; i < 8; i++) {
                next[i] ^= block[i];
            }
            String data = tlv("9F27", "80") + tlv("9F36", atc) + tlv("9F26", hex(des3(true, card.key(), next)))
                    + tlv("57", card.track2Data()) + tlv("5F34", card.sequence);
            return bytes(tlv("77", data) + "9000");
        }
    }
}
