/*
 * Gives callers one shared card-reader facade built around a DCSwiperCtrl that is created from the
 * Context of the first getInstance call. Every method except isTransfering passes straight to that
 * controller; isTransfering always reports false. resetSwiperController tears the controller down
 * and clears the shared reference, so the next getInstance call builds a fresh facade and
 * controller from whatever Context it is given.
 */
package com.zaldalia.lib.inter;

import android.content.Context;

import com.zaldalia.lib.inter.listener.IDCSwiper;
import com.zaldalia.lib.inter.listener.IDCSwiperCtrlListener;

public class DCSwiper implements IDCSwiper {

    /**
     * Volatile so that the unlocked first null check in getInstance never sees a reference to a
     * half-built object.
     */
    public static volatile IDCSwiper dcSwiper;
    public DCSwiperCtrl controller;

    /**
     * The constructor is public, so an object built directly is separate from the shared one and
     * has its own controller.
     */
    public DCSwiper(Context context) {
        controller = new DCSwiperCtrl(context);
    }

    /**
     * Double-checked locking takes the lock only while no instance exists, and the second check
     * stops two racing threads from each creating one. The context argument matters only on the
     * call that creates the instance.
     */
    public static IDCSwiper getInstance(Context context) {
        if (dcSwiper == null) {
            synchronized (DCSwiper.class) {
                if (dcSwiper == null) {
                    dcSwiper = new DCSwiper(context);
                }
            }
        }
        return dcSwiper;
    }

    @Override
    public void connectDevice(final String deviceNo, final long duration) {
        controller.connectDevice(deviceNo, duration);
    }

    @Override
    public void disconnectDevice() {
        controller.disconnectDevice();
    }

    @Override
    public void startScan(final String[] devicePrefixs, final long duration) {
        controller.startScan(devicePrefixs, duration);
    }

    @Override
    public void stopScan() {
        controller.stopScan();
    }

    @Override
    public void startSwiper(final int transType, final String amount, final long duration) {
        controller.startSwiper(transType, amount, duration);
    }

    @Override
    public void cancelTrans() {
        controller.cancelTrans();
    }

    @Override
    public boolean isConnected() {
        return controller.isConnected();
    }

    @Override
    public boolean isTransfering() {
        return false;
    }

    @Override
    public void setDebugMode(final boolean isDebugModeOn) {
        controller.setDebugMode(isDebugModeOn);
    }

    @Override
    public void calcMac(byte[] bytes) {
        controller.calcMac(bytes);
    }

    @Override
    public void encryptPin(String pin) {
        controller.encryptPin(pin);
    }

    @Override
    public void getPinBlock(int timeout) {
        controller.getPinBlock(timeout);
    }

    @Override
    public void importMainKey(String pwd) {
        controller.importMainKey(pwd);
    }

    @Override
    public void importWorkingKey(String pwd, String pik, String mak) {
        controller.importWorkingKey(pwd, pik, mak);
    }


    /******************************************** 请求权限 *****************************************************************/


    @Override
    public void requestPermission(Context context) {
        controller.requestPermission(context);
    }

    @Override
    public void getDeviceInfo() {
        controller.getDeviceInfo();
    }

    @Override
    public void setM_swiperControllerListener(IDCSwiperCtrlListener listener) {
        // Forwards to the controller's setSwiperListener, whatever the interface method is called.
        controller.setSwiperListener(listener);
    }


    @Override
    public void requestBatchPermission(Context context, String[] permissions) {
        controller.requestBatchPermission(context, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void resetSwiperController() {
        controller.resetSwiperController();
        // Clearing the field after the controller reset makes the next getInstance call create a
        // new facade; anyone still holding the old object keeps its reset controller.
        dcSwiper = null;
    }
}
