// Stand-in for MoreFun's GetCSwiperKsnResult: the reader's serial number and PSAM number, the parts
// of its KSN.
package com.mf.mpos.pub.result;

public class GetCSwiperKsnResult {
    public String sn;
    public String padid;
}
