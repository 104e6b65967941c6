// Stand-in for MoreFun's PosApi callback DesCallback: a type only.
package com.morefun.f;

public interface DesCallback {}
