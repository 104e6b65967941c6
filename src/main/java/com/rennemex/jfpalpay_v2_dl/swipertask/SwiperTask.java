/*
 * Manages a dynamically loaded swipe-card vendor adapter. connect matches the device string
 * against known DLBean models, loads the model's adapter class wired to a CSwiperListener, and
 * connects on a background thread. swipeCard, stopSwipe and disconnectSwipe each run on their own
 * thread. A 47-second countdown timer is restarted on every swipe and cancelled by clear. The
 * query methods fall back to defaults when no adapter has been loaded.
 */
package com.rennemex.jfpalpay_v2_dl.swipertask;

import android.content.Context;
import android.os.CountDownTimer;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.loader.PluginLoader;
import com.jfpaldl.contract.DLContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwiperTask extends PluginLoader {

    private Context ctx;
    private List<DLBean> models = new ArrayList<DLBean>();
    private HashMap<String, String> map = new HashMap<String, String>();
    CSwiperListener listener;

    DLContract.SwipeTaskImpl.VendorAdapter adapter = null;


    public SwiperTask(Context context, List<DLBean> models) {
        this.ctx = context;
        this.models = models;
    }


    /**
     * Returns the last model whose device type name is a prefix of desc[0], and sets each matching
     * model's description to desc[0] and desc[1]. Example: "A1-77&k" matches a model named "A1". A
     * match with only one field throws on desc[1], and connect reports that as a failed connect.
     */
    private DLBean getDLModel(String[] desc) {
        DLBean found = null;
        for (int i = 0; i < models.size(); i++) {
            DLBean model = models.get(i);
            if (desc.length > 0 && desc[0].startsWith(model.getDeviceTypeName())) {
                found = model;
                model.setDescription(desc[0], desc[1]);
            }
        }
        return found;
    }

    /**
     * Counts down 47000 ms with a 1000 ms tick; the timer receives this task so it can act on it.
     */
    private final CountDownTimer timer = new SwipeTimeoutTimer(this, 47000L, 1000L);

    public void clear() {
        timer.cancel();
    }

    public void connect(Context ctx, String deviceInfo, CSwiperListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        try {
            String[] datas = deviceInfo.split("&");
            DLBean bean = getDLModel(datas);
            // Throws when no model matches, because bean is null; the listener is told the connect
            // failed and adapter keeps its old value.
            adapter = (DLContract.SwipeTaskImpl.VendorAdapter) loadJar(this.ctx.getApplicationContext(), bean.getFileName(),
                    bean.getClassName(), DLContract.SwipeTaskImpl.VendorAdapter.class, false, new Object[]{new Class[]{
                            Context.class, String.class, DLContract.SwipeTaskImpl.SwipeCardTaskCallback.class},
                            new Object[]{this.ctx.getApplicationContext(), bean.getDeviceTypeName(),
                                    listener}});
            // Connecting runs after the adapter is assigned, because ConnectRunnable reads adapter
            // from this task.
            new Thread(new ConnectRunnable(this, bean, listener)).start();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(-1, "连接失败");
        }
    }


    public void disconnectSwipe() {
        new Thread(new DisconnectRunnable(this)).start();
    }

    /**
     * Filled once, on the first call with an empty map. The shared map is returned directly, and
     * several event names map to the same code.
     */
    public HashMap<String, String> getUpdateKV() {
        if (map.size() <= 0) {
            map.put("onGetKsnCompleted", "0x1A6");
            map.put("onConnectTimeout", "0x1A3");
            map.put("onWaitingForCardSwipe", "0x1A4");
            map.put("onDetectTrack", "0x1A1");
            map.put("onDetectIC", "0x1A1");
            map.put("onDecodeError", "0x1A3");
            map.put("onSwipeCardTimeout", "0x1A3");
            map.put("onError", "0x1A3");
            map.put("onInterrupted", "0x1A3");
            map.put("onTradeCancel", "0x1A3");
        }
        return map;
    }

    /**
     * Both capability checks report true until an adapter has been loaded.
     */
    public boolean isHasBlueTooth() {
        return adapter == null ? true : adapter.isHasBlueTooth();
    }

    public boolean isHasKeyBoard() {
        return adapter == null ? true : adapter.isHasKeyBoard();
    }


    /**
     * Returns false when no adapter is loaded or the call throws.
     */
    public boolean requestQRcodePayResult(String arg0, int arg1) {
        boolean result = false;
        try {
            if (adapter == null) {
                throw new NullPointerException();
            }

            result = adapter.requestQRcodePayResult(arg0, arg1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Same fallback as requestQRcodePayResult: false with no adapter or on an exception.
     */
    public boolean showQRcode(String amount, String code, int timeout) {
        boolean result = false;
        try {

            if (adapter == null) {
                throw new NullPointerException();
            }

            result = adapter.showQRcode(amount, code, timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public void stopSwipe() {
        new Thread(new StopSwipeRunnable(this)).start();
    }

    public void swipeCard(String input, String money, byte[] bs) {
        new Thread(new SwipeRunnable(this, input, money, bs)).start();

        // Cancelling first makes each swipe restart the full 47 seconds, instead of continuing an
        // earlier countdown.
        timer.cancel();
        timer.start();
    }

}
