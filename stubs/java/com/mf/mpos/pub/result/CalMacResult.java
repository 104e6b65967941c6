// Stand-in for MoreFun's CalMacResult: a MAC (8 bytes) and the reader's random (8 bytes).
package com.mf.mpos.pub.result;

public class CalMacResult {
    public byte[] macvalue;
    public byte[] macrandom;
}
