// Stand-in for MoreFun's ApiExecutorService (outside code): the type of MFPos's unused field apr.
package com.mf.mpos.yj;

public class ApiExecutorService {
}
