// Stand-in for MoreFun's GetTusnInfoResult: the terminal's unique serial number, a random factor
// and its cipher.
package com.mf.mpos.pub.result;

public class GetTusnInfoResult {
    public String tusn;
    public String random;
    public String sndata;
}
