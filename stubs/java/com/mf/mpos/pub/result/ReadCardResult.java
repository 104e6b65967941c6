// Stand-in for MoreFun's ReadCardResult: a card read. cardType: 0 the cancel key, 1 magnetic,
// 2 chip, 3 contactless, 5 no card in time (6, a read error, is never given here). Text fields
// are digits or text; icData (the EMV data asked for, as TLVs) and mac are hex.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.util.Misc;

public class ReadCardResult {
    public enum Tag {
        pan, track2, track3, expData, pansn, icData, mac;

        public byte toByte() {
            return (byte) (ordinal() + 1);
        }
    }

    public COMMRET commResult;
    public int cardType;
    public String pan;
    public String expData;
    public String pansn;
    public String track2;
    public String track3;
    public String icData;
    public String pinblock;
    public String randomdata;
    public String mac;

    public boolean isSucc() {
        return commResult == COMMRET.NOERROR && cardType >= 1 && cardType <= 3;
    }

    /** A field as bytes: the hex ones decoded, the others as their characters; null if absent. */
    public byte[] GetBytes(byte tag) {
        String[] fields = {pan, track2, track3, expData, pansn, icData, mac};
        String value = fields[tag - 1];
        if (value == null) {
            return null;
        }
        return tag >= Tag.icData.toByte() ? Misc.asc2hex(value) : value.getBytes();
    }
}
