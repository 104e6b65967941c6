// Stand-in for MoreFun's InputPinResult: a PIN typed on the reader: the key pressed, the PIN's
// length and its block (8 bytes).
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.POSKEYTYPE;

public class InputPinResult {
    public COMMRET commResult;
    public POSKEYTYPE keyType;
    public int pwdLen;
    public byte[] pinBlock;
}
