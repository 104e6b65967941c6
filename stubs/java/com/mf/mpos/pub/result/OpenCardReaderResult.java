// Stand-in for MoreFun's OpenCardReaderResult: the card that came to an open reader.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;

public class OpenCardReaderResult {
    public COMMRET commResult;
    public SWIPECARDTYPE cardType;
}
