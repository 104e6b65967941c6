// Stand-in for MoreFun's PosApi callback WorkKeyLoadCallback: a type only.
package com.morefun.f;

public interface WorkKeyLoadCallback {}
