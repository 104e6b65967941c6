// Stand-in for MoreFun's GetEmvICDataResult: the chip's expiry (YYMMDD), number, sequence number
// and track 2 (BCD), and the reader's random (as hex text).
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class GetEmvICDataResult {
    public COMMRET commResult;
    public byte[] APPEXPIREDATE_5F24;
    public byte[] PAN_5A;
    public byte[] PANSN_5F34;
    public byte[] TRACK2EQUDATA_57;
    public byte[] random;
}
