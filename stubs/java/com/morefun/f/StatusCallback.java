// Stand-in for MoreFun's PosApi callback StatusCallback: a type only.
package com.morefun.f;

public interface StatusCallback {}
