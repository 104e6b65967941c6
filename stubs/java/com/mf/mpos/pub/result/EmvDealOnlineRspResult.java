// Stand-in for MoreFun's EmvDealOnlineRspResult: what the card made of the issuer's response.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;

public class EmvDealOnlineRspResult {
    public COMMRET commResult;
    public STARTEMVRESULT authResult;
}
