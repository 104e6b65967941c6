package swipe;

import app.emv.core.command.LoadWorkKeyCommand;
import app.emv.core.command.ShutdownCommand;
import app.emv.core.command.StartCSwiperCommand;
import app.emv.core.command.QRCodeCommand;
import app.emv.core.command.PinBlockCommand;
import app.emv.core.command.PBOCCommand;
import app.emv.core.command.Get59Command;
import app.emv.core.command.CardNumberCommand;
import app.emv.core.command.DeviceInfoCommand;
import app.emv.core.command.LoadMainKeyCommand;
import app.emv.core.command.MacCommand;
import app.emv.core.ble.BleDriver;
import app.emv.core.bt.BtDriver;
import app.emv.core.Config;
import app.emv.core.PacketUtil;

import android.content.Context;
import android.os.Build;

import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

import java.lang.ref.WeakReference;

/**
 * Swipe 指令发送管理类：用于组成协议，并且发送出去
 */
public class SwipeSendManager {
    public char sequence = 0;
    // 最后一次蓝牙发送数据
    public byte[] lastFrame = null;

    public static volatile SwipeSendManager instance = null;

    // BLE-发送端
    public static BleDriver bleSender;
    //Bt-发送端
    public static BtDriver btSender;

    public static long lastSendTime;

    /**
     * 单例获取SwipeSendManager
     */
    public static SwipeSendManager getInstance(Context context) {
        DCLogUtils.showLogE("createDCSwipeSendManager");
        WeakReference<Context> contextWeakReference = new WeakReference<Context>(context);
        if (instance == null) {
            synchronized (SwipeSendManager.class) {
                if (instance == null) {
                    DCLogUtils.showLogD("blueSendManager is null...");
                    if (Config.supportBle) {
                        if (Build.VERSION.SDK_INT >= 18) {
                            bleSender = BleDriver.getInstance();
                            bleSender.init(contextWeakReference.get());
                        }
                    }
                    btSender = BtDriver.getInstance();
                    btSender.init(contextWeakReference.get());
                    instance = new SwipeSendManager();
                }
            }
        }
        return instance;
    }

    /**
     * 关机
     */
    public byte[] shutdown() {
        DCLogUtils.showLogD("----------Shutdown----------");
        nextSequence();
        lastFrame = ShutdownCommand.build(sequence);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    /**
     * 获取QRCode
     */
    public byte[] getQRCode(int timeoutInSec) {
        DCLogUtils.showLogD("----------getQRCode,timeout:" + timeoutInSec + "----------");
        nextSequence();
        lastFrame = QRCodeCommand.build(sequence, timeoutInSec);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = transceive(lastFrame, timeoutInSec);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    /**
     * 获取PinBlock
     */
    public byte[] getPinBlock(int cardType, int pinTimeout, String amount, int transType) {
        DCLogUtils.showLogD("----------getPinBlock84----------");
        nextSequence();
        lastFrame = PinBlockCommand.build(sequence, cardType, pinTimeout, amount, transType);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    /**
     * PBOC标准交易发送
     */
    public byte[] sendPBOCStandTrans(int transactionType, String hostData) {
        DCLogUtils.showLogD("----------sendPBOCStandTrans----------");
        nextSequence();
        lastFrame = PBOCCommand.build(sequence, transactionType, hostData);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    /**
     * 启动设备刷卡
     */
    public byte[] startCSwiper(int mode, String comData, char typeAlt, int timeoutInSec) {
        DCLogUtils.showLogD("----------startCSwiper,timeout:" + timeoutInSec + "----------");
        nextSequence();
        lastFrame = StartCSwiperCommand.build(sequence, mode, comData, typeAlt, timeoutInSec);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = transceive(lastFrame, timeoutInSec);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    /**
     * 发送加载主密钥指令
     */
    public byte[] loadMainKey(int index, byte[] mainKeyBytes) {
        DCLogUtils.showLogD("----------loadMainKey: ----------");
        nextSequence();
        lastFrame = LoadMainKeyCommand.build(sequence, index, mainKeyBytes);
        DCLogUtils.showLogD("sendMsg:: " + lastFrame.length + " bytes (key not shown)");
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    /**
     * 发送工作密钥的命令
     */
    public byte[] loadWorkKey(String workIndex, String pinKey, String macKey) {
        DCLogUtils.showLogD("----------loadWorkKey: ----------");
        nextSequence();
        lastFrame = LoadWorkKeyCommand.build(sequence, workIndex, pinKey, macKey);
        DCLogUtils.showLogD("sendMsg:: " + lastFrame.length + " bytes (keys not shown)");
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    public final byte[] send(byte[] bytes) {
        return transceive(bytes, 0);
    }

    /**
     * 获取pinBlock
     */
    public byte[] encryptPinBlock(byte[] pinBlockBytes, int cardType) {
        DCLogUtils.showLogD("----------getPinBlock27----------");
        nextSequence();
        lastFrame = PinBlockCommand.build(sequence, pinBlockBytes, cardType);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    /**
     * 计算Mac
     */
    public byte[] calcMac(byte[] macBlockData, boolean forLogging) {
        DCLogUtils.showLogD("----------calcMac----------");
        nextSequence();
        lastFrame = MacCommand.build(sequence, macBlockData, forLogging);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    /**
     * 取消指令
     */
    public void cancelTrans() {
        nextSequence();
        String cancelOrder = "00";
        byte[] temp = DCCharUtils.hexString2ByteArray(cancelOrder);
        lastFrame = PacketUtil.buildPacket('L', 'K', '/', '\u001d', '\b', sequence, temp, '\u0003');
        byte[] frame = lastFrame;
        lastSendTime = System.currentTimeMillis();
        if (Config.useBle) {
            byte[] results = null;
            if (Build.VERSION.SDK_INT >= 18) {
                results = bleSender.send(frame);
            }
            String response = DCCharUtils.showResult16Str(results);
            DCLogUtils.showLogE("取消指令返回数据：" + response);
            boolean orderResult = response.length() >= 14 && response.substring(10, 14).equalsIgnoreCase("1D08");
            DCLogUtils.showLogD("cancel trans order :" + (orderResult ? "success" : "failed"));
        } else {
            btSender.send(frame, 5);
        }
    }

    /**
     * EMV标准交易发送
     */
    public byte[] sendPBOCStandTransEmv(int transactionType, String hostData) {
        DCLogUtils.showLogD("----------sendPBOCStandTransEMV----------");
        nextSequence();
        lastFrame = PBOCCommand.buildEmv(sequence, transactionType, hostData);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }


    /**
     * 发送交易请求
     */
    public final byte[] transceive(byte[] bytes, int timeoutInSec) {
        byte[] revBytes;
        if (bytes != null) {
            DCLogUtils.showLogD("sendBytes:: " + bytes.length + " bytes");
        } else {
            DCLogUtils.showLogE("sendBytes is null...");
        }

        DCLogUtils.showLogE("当前的蓝牙状态为:" + (Config.useBle ? "BLE" : "传统蓝牙"));
        lastSendTime = System.currentTimeMillis();
        if (!Config.useBle) {
            revBytes = btSender.sendAndReceive(bytes, timeoutInSec);
        } else {
            revBytes = Build.VERSION.SDK_INT >= 18 ? bleSender.sendAndReceive(bytes, timeoutInSec) : null;
        }
        if (revBytes == null) {
            return null;
        }
        if (revBytes.length == 2 && revBytes[0] == 0x30 && revBytes[1] == 0x37) {
            return revBytes;
        }
        DCLogUtils.showLogD("revBytes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    public final void nextSequence() {
        if (this.sequence == 255) {
            this.sequence = 1;
        } else {
            this.sequence += 2;
        }
    }

    public byte[] get59() {
        DCLogUtils.showLogD("----------get59----------");
        nextSequence();
        lastFrame = Get59Command.build(sequence);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    public byte[] getCardNumber() {
        DCLogUtils.showLogD("----------getCardNumber----------");
        nextSequence();
        lastFrame = CardNumberCommand.build(sequence);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    public byte[] getDeviceInfo() {
        DCLogUtils.showLogD("----------getDeviceInfo----------");
        nextSequence();
        lastFrame = DeviceInfoCommand.build(sequence);
        DCLogUtils.showLogD("sendMsg::" + DCCharUtils.showResult16Str(lastFrame));
        byte[] revBytes = send(lastFrame);
        DCLogUtils.showLogD("receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return revBytes;
    }

    public void release() {
        instance = null;
    }
}
