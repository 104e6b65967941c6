// Stand-in for MoreFun's GetEmvDataResult: the EMV data asked for, as TLVs.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class GetEmvDataResult {
    public COMMRET commResult;
    public byte[] tlvData;
}
