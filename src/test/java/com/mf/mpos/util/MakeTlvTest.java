package com.mf.mpos.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MakeTlv's ASCII TLV: tag, the value's length in zero-padded digits, the value. */
@RunWith(RobolectricTestRunner.class)
public class MakeTlvTest {
    @Test
    public void tagLengthAndValue() {
        assertEquals("9F02012000000000100", MakeTlv.addTlv("9F02", "000000000100", 3));
        assertEquals("", MakeTlv.addTlv("9F02", "", 3));
        assertEquals("金额  ", MakeTlv.fillstr("金额", " ", 6, 1));
        assertEquals("0042", MakeTlv.fillstr(42, "0", 4, 0));
    }
}
