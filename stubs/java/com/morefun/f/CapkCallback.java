// Stand-in for MoreFun's PosApi callback CapkCallback: a type only.
package com.morefun.f;

public interface CapkCallback {}
