/*
 * Checks the DC reply path: BtDriver.takeFrame cuts whole frames out of a link buffer,
 * SwipeResultManager.unpackFrame checks length and XOR, and getCardNumber turns statuses, stray
 * replies and bad card data into error codes posted to a handler. reply builds frames with the
 * fake reader's framing, and errors collects each posted message's what after idling the main
 * looper.
 */
package swipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.emv.core.HexUtils;
import app.emv.core.bt.BtDriver;
import fake.reader.FakeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The DC reply frames: cutting them from the link, their checks, and their statuses as errors. */
@RunWith(RobolectricTestRunner.class)
public class DcFrameTest {
    /**
     * Shared singleton; getCardNumber posts its results to whichever handler each call passes.
     */
    private final SwipeResultManager receiver = SwipeResultManager.getInstance();

    /** A reply: "LK", binary length, '/', the command, sequence 02, the status, the TLVs, ETX, XOR. */
    private static byte[] reply(String command, String status, String tlv) {
        return FakeReader.frame('L', 'K', HexUtils.hexToBytes("2F" + command + "02"), status, tlv);
    }

    /** The error codes sent while the card-number reply is read. */
    private List<Integer> errors(byte[] reply) {
        // Messages go to the main looper, so they are only collected after the idle below.
        List<Integer> codes = new ArrayList<>();
        receiver.getCardNumber(reply, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return codes;
    }

    @Test
    public void theLinkIsCutIntoWholeFramesAfterTheirLK() {
        byte[] first = reply("D122", "00", "5A021234");
        byte[] second = reply("F101", "00", "");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A stray byte before LK, then only 7 bytes of the first frame, too few for a whole frame,
        // so nothing is taken yet.
        buffer.write(0x55);
        buffer.write(first, 0, 7);
        assertNull(BtDriver.takeFrame(buffer));
        buffer.write(first, 7, first.length - 7);
        buffer.write(second, 0, second.length);
        // Once complete, frames come out one per call, in order, without the stray byte, then null
        // when none is left.
        assertArrayEquals(first, BtDriver.takeFrame(buffer));
        assertArrayEquals(second, BtDriver.takeFrame(buffer));
        assertNull(BtDriver.takeFrame(buffer));
    }

    @Test
    public void aReplyFailingItsXorOrShorterThanItsLengthIsRefused() {
        byte[] good = reply("D122", "00", "5A021234");
        // A good reply unpacks to an array 6 bytes shorter than the frame.
        assertEquals(good.length - 6, receiver.unpackFrame(good).length);
        byte[] badXor = good.clone();
        badXor[badXor.length - 1] ^= 1;
        assertNull(receiver.unpackFrame(badXor));
        // Dropping the last 3 bytes leaves the reply shorter than its length field.
        assertNull(receiver.unpackFrame(Arrays.copyOf(good, good.length - 3)));
        // The bad XOR reaches getCardNumber as error 1001.
        assertEquals(Arrays.asList(1001), errors(badXor));
    }

    @Test
    public void statusesAndStrayRepliesBecomeTheirErrors() {
        assertEquals(Arrays.asList(1011), errors(reply("D122", "07", "")));
        assertEquals(Arrays.asList(1008), errors(reply("D122", "06", "")));
        assertEquals(Arrays.asList(1001), errors(reply("D122", "09", "")));
        // Replies to other commands: 1E05 gives 1001 and 1D08 gives 2005.
        assertEquals(Arrays.asList(1001), errors(reply("1E05", "00", "")));
        assertEquals(Arrays.asList(2005), errors(reply("1D08", "00", "")));
        // Two unframed bytes: ASCII 07 gives 1011, ASCII 34 gives no error.
        assertEquals(Arrays.asList(1011), errors(new byte[]{0x30, 0x37}));
        assertEquals(Arrays.asList(), errors(new byte[]{0x33, 0x34}));
        // A status-00 card reply with tag 57 but no 5A gives 1002; 5A with a two-byte value gives
        // 1004.
        assertEquals(Arrays.asList(1002), errors(reply("D122", "00", "57021234")));
        assertEquals(Arrays.asList(1004), errors(reply("D122", "00", "5A021234")));
    }
}
