/*
 * Supplies a do-nothing base for the card swiper callbacks: each method here overrides a
 * DCSwiperListener callback with an empty body, so a subclass overrides only the events it cares
 * about and the rest are ignored. An instance of this type is what
 * IDCSwiper.setM_swiperControllerListener accepts. The callbacks carry scan progress, the list of
 * found DcBlueDevice entries, connection changes, card prompts, card data as string maps, an
 * integer error code, and the results of PIN block, key import and MAC calls.
 */
package com.zaldalia.lib.inter.listener;

import com.zaldalia.lib.model.DcBlueDevice;

import java.util.List;
import java.util.Map;

/**
 * Though named like an interface, this is a concrete class, so it can be created directly or
 * extended. Since no method keeps state, calling them in any order, or repeatedly, has no effect.
 */
public class IDCSwiperCtrlListener implements DCSwiperListener {
    /**
     * 蓝牙设备回调接口
     */

    /**
     * BLE设备搜索中
     */

    @Override
    public void onDeviceScanning() {

    }

    /**
     * BLE设备搜索结束
     */

    @Override
    public void onDeviceScanStopped() {

    }

    /**
     * 刷新已搜索到的设备
     */
    @Override
    public void onDeviceListRefresh(List<DcBlueDevice> listMap) {

    }

    /**
     * 等待设备
     */
    @Override
    public void onWaitingForDevice() {

    }

    /**
     * 等待客户刷卡
     */
    @Override
    public void onWaitingForCardSwipe() {

    }

    /**
     * 请插入IC卡
     */
    @Override
    public void onNeedInsertICCard() {

    }

    /**
     * 取消按钮被按下
     */
    @Override
    public void onPressCancelKey() {

    }

    /**
     * 设备连接上
     */
    @Override
    public void onDeviceConnected() {

    }

    /**
     * 设备连接失败
     */
    @Override
    public void onDeviceConnectedFailed() {

    }

    /**
     * 设备断开连接
     */

    @Override
    public void onDeviceDisconnected() {

    }

    /**
     * 检测到卡片
     */
    @Override
    public void onDetectedCard() {

    }

    /**
     * 返回卡信息
     *
     * @param cardDetailedInfo 卡数据信息
     */
    @Override
    public void onReturnCardInfo(Map<String, String> cardDetailedInfo) {

    }

    /**
     * 错误提示
     */
    @Override
    public void onError(int errMsg) {

    }

    /**
     * 返回设备信息
     *
     * @param deviceInfo 设备信息数据
     */
    @Override
    public void onReturnDeviceInfo(Map<String, String> deviceInfo) {

    }

    /**
     * 返回PinBlock信息
     *
     * @param sPinBlock PINBlock信息
     */
    @Override
    public void onReturnPinBlock(String sPinBlock) {

    }

    /**
     * 返回导入主密钥信息
     *
     * @param bImportMainKey 是否导入成功
     */
    @Override
    public void onImportMainKey(boolean bImportMainKey) {

    }

    /**
     * 返回导入工作密钥信息
     *
     * @param bImportWorkingKey 是否导入成功
     */
    @Override
    public void onImportWorkingKey(boolean bImportWorkingKey) {

    }

    /**
     * 返回Mac信息
     *
     * @param sMacResult 返回信息数据
     */
    @Override
    public void onReturnCalcMac(String sMacResult) {

    }

}
