// Stand-in for MoreFun's PosApi callback MainKeyCallback: a type only.
package com.morefun.f;

public interface MainKeyCallback {}
