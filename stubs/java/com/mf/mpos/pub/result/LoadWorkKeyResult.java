// Stand-in for MoreFun's LoadWorkKeyResult: what LoadWorkKey gives.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class LoadWorkKeyResult {
    public COMMRET commResult;
    public boolean loadResult;
}
