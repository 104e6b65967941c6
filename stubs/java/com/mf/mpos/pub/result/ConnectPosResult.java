// Stand-in for MoreFun's ConnectPosResult: what connectPos gives.
package com.mf.mpos.pub.result;

public class ConnectPosResult {
    public boolean bConnected;
}
