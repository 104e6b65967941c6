package app.emv.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldalia.lib.util.DCCharUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmvCoreTest {

    private static byte[] hex(String hex) {
        return HexUtils.hexToBytes(hex);
    }

    @Test
    public void buildPacketFramesBodyWithBcdLengthEtxAndXor() {
        byte[] cancel = PacketUtil.buildPacket('L', 'K', '/', (char) 0x1D, (char) 0x08, (char) 0x02,
                new byte[]{0}, (char) 0x03);
        assertEquals("4C4B00052F1D0802000" + "33D", HexUtils.bytesToHex(cancel));

        byte[] frame = PacketUtil.buildPacket('L', 'K', '/', 'A', 'B', (char) 0, new byte[20], (char) 3);
        // 4 + 20 = 24 goes out as the BCD digits 00 24, not as binary 0x18
        assertEquals("4C4B0024", HexUtils.bytesToHex(frame).substring(0, 8));
        assertEquals(2 + 2 + 4 + 20 + 2, frame.length);
    }

    @Test
    public void tlvParsesShortLongAndTwoByteTagsAndRefusesTruncatedInput() {
        Map<String, String> values = TlvParser.parseTlvList(
                DCCharUtils.praseTLVStr(hex("0101029F260211225A03123456DF0181020A0B")), 2);
        assertEquals("02", values.get("01"));
        assertEquals("1122", values.get("9F26"));
        assertEquals("123456", values.get("5A"));
        assertEquals("0A0B", values.get("DF01"));
        assertEquals("AB", TlvParser.parseTlvList(DCCharUtils.praseTLVStr(hex("01024142")), 0).get("01"));

        assertNull(DCCharUtils.praseTLVStr(hex("5A0512")));
        assertNull(DCCharUtils.praseTLVStr(hex("9F26")));
    }

    @Test
    public void tlvEncodersWriteTagLengthValue() {
        assertEquals("9F0206000000000100", TlvEncoder.encodeTlv("9F02", "000000000100"));
        assertNull(TlvEncoder.encodeTlv("9F02", "123"));
        assertEquals("\u0081\u0003abc", PacketUtil.encodeTlvEntry(4, "abc"));
        assertEquals("\u00C2\u0002ab", PacketUtil.encodeTlvEntry(5, "ab"));
        assertEquals("\u004C\u0001a", PacketUtil.encodeTlvEntry(17, "a"));
        assertEquals("", PacketUtil.encodeTlvEntry(3, "a"));
    }

    @Test
    public void pinBlockIsLengthPinAndFPaddingUnderThePinKey() {
        String block = PacketUtil.makePinBlock("123456");
        assertEquals("3CDE4C19D7F6C375", block);
        byte[] plain = TripleDesCipher.desEdeDecrypt(DCCharUtils.StringToByteArray(Config.pinKey), hex(block));
        assertEquals("06123456FFFFFFFF", HexUtils.bytesToHex(plain));
    }

    @Test
    public void desAndTripleDesRoundTrip() {
        assertEquals("3FA40E8A984D4815",
                HexUtils.bytesToHex(DesCipher.desEncrypt(hex("0123456789ABCDEF"), hex("4E6F772069732074"))));
        byte[] key16 = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] data = hex("1122334455667788");
        byte[] enc = TripleDesCipher.desEdeEncrypt(key16, data);
        assertArrayEquals(data, TripleDesCipher.desEdeDecrypt(key16, enc));
        byte[] key24 = hex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
        assertArrayEquals(enc, TripleDesCipher.desEdeEncrypt(key24, data));
        assertNull(TripleDesCipher.desEdeEncrypt(new byte[8], data));
    }

    @Test
    public void emvDataPacksTagsInOrderWithPaddedSequenceCounter() {
        Map<String, String> values = new HashMap<>();
        values.put("9F33", "E0F8C8");
        values.put("9F41", "12");
        values.put("9F74", "4543433030303031");
        String packed = EmvPacker.buildEmvData(values, 2);
        assertTrue(packed.startsWith("9F3303E0F8C8" + "9500"));
        assertTrue(packed.endsWith("9F410400000012" + "9F090200019F1E083132333435363738"));
        assertEquals(packed, EmvPacker.buildEmvData(values, 4));
        assertTrue(EmvPacker.buildEmvData(values, 3).endsWith("84009F74084543433030303031"));
        assertEquals("", EmvPacker.buildEmvData(values, 1));
    }

    @Test
    public void responseStatusMapsToErrorCodes() {
        Map<String, String> out = new HashMap<>();
        assertTrue(ResponseChecker.checkResponseStatus(out, null, 'A', 'B'));
        assertEquals("0001", out.get("0000"));
        assertTrue(ResponseChecker.checkResponseStatus(out, "07".getBytes(), 'A', 'B'));
        assertEquals("0002", out.get("0000"));
        assertTrue(ResponseChecker.checkResponseStatus(out, "34".getBytes(), 'A', 'B'));
        assertEquals("0009", out.get("0000"));
        assertFalse(ResponseChecker.checkResponseStatus(out, new byte[5], 'A', 'B'));

        String[][] cases = {{"1D08", "00", "0007"}, {"4143", "00", "0006"}, {"4142", "07", "0002"},
                {"4142", "06", "0003"}, {"4142", "09", "0005"}, {"4142", "01", "0001"}};
        for (String[] c : cases) {
            out.clear();
            byte[] payload = hex("2F" + c[0] + "00" + HexUtils.bytesToHex(c[1].getBytes()));
            assertTrue(ResponseChecker.checkResponseStatus(out, payload, 'A', 'B'));
            assertEquals(c[2], out.get("0000"));
        }
        assertFalse(ResponseChecker.checkResponseStatus(out, hex("2F4142003030"), 'A', 'B'));
    }

    @Test
    public void encryptedResponseIsDecryptedToItsLengthPrefixedPayload() {
        byte[] key = DCCharUtils.StringToByteArray(Config.decryptKey);
        byte[] cipher = TripleDesCipher.desEdeEncrypt(key, hex("0003AABBCC000000"));
        assertArrayEquals(cipher, ResponseDecryptor.decryptResponse(cipher));
        Config.decryptEnabled = true;
        try {
            assertArrayEquals(hex("AABBCC"), ResponseDecryptor.decryptResponse(cipher));
            assertNull(ResponseDecryptor.decryptResponse(TripleDesCipher.desEdeEncrypt(key, hex("00FFAABBCC000000"))));
        } finally {
            Config.decryptEnabled = false;
        }
    }
}
