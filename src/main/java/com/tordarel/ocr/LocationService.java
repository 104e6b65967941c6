/*
 * Wraps one Baidu LocationClient: the constructor sets its options, listeners are added and
 * removed, and start and stop turn location updates on and off.
 */
package com.tordarel.ocr;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位服务：GPS 与网络定位，带地址（省、市、区）。
 */
public class LocationService {
    private final LocationClient client;

    public LocationService(Context context) {
        // The client is given the application context, so it holds no screen.
        client = new LocationClient(context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        // The options are set before start, so every fix uses GPS and carries an address.
        client.setLocOption(option);
    }

    public void registerListener(BDAbstractLocationListener listener) {
        client.registerLocationListener(listener);
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        client.unRegisterLocationListener(listener);
    }

    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }
}
