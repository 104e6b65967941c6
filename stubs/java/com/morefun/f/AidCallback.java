// Stand-in for MoreFun's PosApi callback AidCallback: a type only.
package com.morefun.f;

public interface AidCallback {}
