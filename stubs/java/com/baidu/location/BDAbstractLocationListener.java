// Stand-in for Baidu location's listener type (the SDK can't be had here): hears each fix.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
