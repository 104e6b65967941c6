// Stand-in for MoreFun's GetDateTimeResult: the reader's date and time (yyyyMMddHHmmss).
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class GetDateTimeResult {
    public COMMRET commResult;
    public String datetime;
}
