// Stand-in for Baidu location's LocationClient (the SDK and its servers can't be had here). start()
// takes one fix from Android's location service, the last known one from GPS (type 61, if the
// options allow GPS) or else from the network (161), none being 62 and a refused permission 167;
// with the address option, Android's geocoder gives its province, city and district. The fix is
// handed to the registered listeners on the main thread, unless stop() came first.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        new Thread(() -> {
            BDLocation fix = locate();
            main.post(() -> {
                if (started) {
                    for (BDAbstractLocationListener listener : listeners) {
                        listener.onReceiveLocation(fix);
                    }
                }
            });
        }).start();
    }

    public void stop() {
        started = false;
    }

    private BDLocation locate() {
        BDLocation fix = new BDLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = option.openGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            fix.setLocType(61);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                fix.setLocType(161);
            }
            if (location == null) {
                fix.setLocType(62);
                return fix;
            }
            fix.setLatitude(location.getLatitude());
            fix.setLongitude(location.getLongitude());
            if (option.needAddress && Geocoder.isPresent()) {
                List<Address> found = new Geocoder(context, Locale.CHINA)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    fix.setAddress(found.get(0).getAdminArea(), found.get(0).getLocality(), found.get(0).getSubLocality());
                }
            }
        } catch (SecurityException e) {
            fix.setLocType(167);
        } catch (IOException e) {
            // no address; the fix stands
        }
        return fix;
    }
}
