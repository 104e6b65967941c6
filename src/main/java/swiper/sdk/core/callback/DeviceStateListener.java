package swiper.sdk.core.callback;

import com.zaldalia.lib.model.DcBlueDevice;

/**
 * BlueManager's reports on scanning and on the link. Scan states: 1 a reader found, 0 the scan
 * stopped on request, 2 the scan's time ran out, 3 location is off. Link states: 1 connected,
 * 0 the connection failed, 2 disconnected.
 */
public interface DeviceStateListener {

    void conDeviceState(int state, DcBlueDevice device);

    void scanDeviceState(int state, DcBlueDevice device);
}
