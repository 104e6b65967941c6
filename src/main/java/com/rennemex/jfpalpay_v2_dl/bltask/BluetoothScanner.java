/*
 * Finds nearby Bluetooth devices whose names start with a configured prefix and reports each
 * match, at most once per scan, to a ScanListener. API 18 and above use LE scanning through
 * DeviceScanCallback; older systems use classic discovery with a registered broadcast receiver.
 * Every sighting goes through filter, which reads the shared isScaning flag, the seen-name set,
 * and the prefix list that SwiperListCleaner trims on a background thread after construction.
 * startScan checks the adapter first, and setScan(false) ends a scan.
 */
package com.rennemex.jfpalpay_v2_dl.bltask;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.loader.PluginLoader;
import com.rennemex.jfpalpay_v2_dl.util.SharedObjectCache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BluetoothScanner extends PluginLoader {

    BluetoothAdapter mBtAdapter;
    List<DLBean> models = new ArrayList<DLBean>();
    ScanListener listener = null;
    private Context context;
    BluetoothAdapter.LeScanCallback callback = null;
    private List<String> snList;
    /**
     * Gate read by filter and DeviceScanCallback: sightings that arrive while it is false are
     * dropped, including any that come in before setScan sets it.
     */
    boolean isScaning = false;
    private boolean isNeedMpos = false;
    /**
     * Bound to the constructing thread's looper, so the scanner must be built on a thread that has
     * one.
     */
    Handler handler = new Handler(Looper.myLooper());
    /**
     * Device-name prefixes. SwiperListCleaner overwrites unknown ones with "" in place, and filter
     * skips empty entries.
     */
    String[] swiperList = null;
    /**
     * Milliseconds. It is static, so setScanTimeOut on any instance changes it for every scanner.
     */
    private static int SCAN_TIME = 30 * 1000;

    BroadcastReceiver receiver = new DeviceFoundReceiver(this);
    /**
     * Names already seen in the current scan. Each name passes filter at most once until release
     * clears the set.
     */
    private Set<String> deviceNames = new LinkedHashSet<String>();

    public BluetoothScanner(Context context, String[] swiperList, List<String> snList, ScanListener listener) {
        this.context = context;
        this.swiperList = swiperList;
        this.snList = snList;
        initModels();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
        if (mBtAdapter != null && this.listener != null) {
            resetSwiperList();
            if (Build.VERSION.SDK_INT >= 18)
                callback = new DeviceScanCallback(this);
        }
    }

    private boolean applyMposRule(boolean isNeedMpos) {
         return isNeedMpos;
    }

    /**
     * Returns name&address&prefix&tail for a newly seen accepted device, else null. Example:
     * "M60-123456" with prefix "M60" and no snList gets status "0" and tail "0", giving
     * "M60-123456&<address>&M60&0". An snList entry "00123456&K1" yields "0&K1" instead, so the
     * tail becomes "K1".
     */
    final String filter(BluetoothDevice device) {
        String name = device.getName();

        if (TextUtils.isEmpty(name) || models == null) {
            return null;
        }
        if (!isScaning) {
            return null;
        }
        boolean isNeedMposs = applyMposRule(isNeedMpos);
        boolean contains = false;
        for (String deviceName : deviceNames) {
            if (deviceName.equals(name)) {
                contains = true;
                break;
            }
        }
        deviceNames.add(name);
        String found = null;
        boolean needAdd = false;
        //..过滤
        if (!contains && swiperList != null) {
            for (String s : swiperList) {
                if ((!isNeedMposs || s.startsWith("M")) && !"".equals(s) && name.startsWith(s)) {
                    String[] snMatch= filterDevice(name).split("&");
                    // Only a "0" status from filterDevice accepts the device. With "-1" it is left
                    // out and the loop tries the next prefix.
                    if(snMatch[0].equals("0")){
                        needAdd = true;
                        found = name + "&" + device.getAddress() + "&" + s + "&" + snMatch[snMatch.length-1];
                        break;
                    }
                }
            }
        }
        return needAdd ? found : null;
    }

    /**
     * Returns "0" when there is no serial list, and "0&value" when the name's last six characters
     * occur in the part of an entry before "&". Otherwise it returns "-1", which is also what
     * names under five characters get. An entry with no "&" throws inside the try and is skipped.
     */
    private String filterDevice(String deviceSn){
        if (snList == null || snList.size() == 0){
            return "0";
        }
        if(deviceSn.length()>=5){
            for(String s : snList){
                String[] temp = s.split("&");
                try{
                    if(temp[0].contains(deviceSn.substring(deviceSn.length()-6,deviceSn.length()))){
                        return "0&"+temp[1];
                    }
                }catch (Exception e){
                    continue;
                }
            }
        }
        return "-1";
    }

    private final void initModels() {
        models = (List<DLBean>) SharedObjectCache.getInstance().get(FLAG_DEVICES);
    }

    /**
     * Gives "0" when an adapter exists and "-2" without one. A disabled adapter also gets an
     * enable request, which needs context to be an Activity, and still gives "0" at once without
     * waiting for the user.
     */
    private final String isOpenBL() {
        String result;
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, 1);
            result = "0";
        } else if (mBtAdapter == null) {
            result = "-2";
        } else if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            result = "0";
        } else {
            result = "-3";
        }
        return result;
    }

    private void oldBlueTooth() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        mBtAdapter.startDiscovery();
    }

    final void release() {
        deviceNames.clear();
    }

    private void resetSwiperList(){
        Thread cleaner = new Thread(new SwiperListCleaner(this));
        cleaner.start();
    }

    /**
     * Enabling LE retries startLeScan once a second and quietly gives up after 15 seconds, leaving
     * isScaning false. Only the first successful enable sets the flag and posts the timeout, so
     * repeated enables do not stack timeouts.
     */
    final void setScan(boolean enable) {
        release();
        if (Build.VERSION.SDK_INT >= 18) {
            if (enable) {
                // A classic discovery under way is cancelled first.
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();
                }
                long time = System.currentTimeMillis();
                while (!mBtAdapter.startLeScan(callback)) {
                    SystemClock.sleep(1000);
                    long temp = System.currentTimeMillis();
                    if (temp - time > 15 * 1000) {
                        return;
                    }
                }
                if (!isScaning) {
                    isScaning = enable;
                    handler.postDelayed(new ScanTimeoutTask(this, enable), SCAN_TIME);
                }
                return;
            } else {
                isScaning = false;
                mBtAdapter.stopLeScan(callback);
                listener.leScan(null, !isScaning);
            }
        } else {
            if (enable) {
                // Set before discovery starts so the receiver's results pass filter. No timeout is
                // posted on this path.
                isScaning = true;
                oldBlueTooth();
                return;
            } else {
                isScaning = false;
                mBtAdapter.cancelDiscovery();
                unregisterReceiver();
            }
        }
        release();
    }

    private void unregisterReceiver() {
        try {
            if (context != null && receiver != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void isNeedMpos(boolean isNeedMpos) {
        this.isNeedMpos = isNeedMpos;
    }

    protected final void setScanTimeOut(int scanTimeOut) {
        SCAN_TIME = scanTimeOut * 1000;
    }

    public final void startScan() {
        String state = isOpenBL();
        if ("0".equals(state)) {
            new Thread(new ScanStartTask(this)).start();
        } else if ("-2".equals(state)) {
            Toast.makeText(context, "不支持蓝牙功能", Toast.LENGTH_SHORT).show();
        }
    }

    public final void stopScan() {
        // Without an adapter or a listener no scan was ever set up, so there is none to stop.
        if (mBtAdapter != null && listener != null) {
            setScan(false);
        }
    }

}
