// Stand-in for MoreFun's ReadPosInfoResult: the reader's serial number, version and battery level.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class ReadPosInfoResult {
    public COMMRET commResult;
    public String sn;
    public String posVer;
    public int btype;
}
