// Stand-in for MoreFun's StartEmvResult: an EMV run's result.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;

public class StartEmvResult {
    public COMMRET commResult;
    public STARTEMVRESULT execResult;
}
