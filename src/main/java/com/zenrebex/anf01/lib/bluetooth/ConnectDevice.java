package com.zenrebex.anf01.lib.bluetooth;

import android.content.Context;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.util.AFCharUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Socket connection class, acts as the supervisor of connection to its input and output
 * 连接管理类，蓝牙连接管理类，实现蓝牙连接，接收发送，释放等操作
 */
public final class ConnectDevice extends Thread {

	private static final String LOG_TAG = "ConnectDevice";

	/**
	 * Connection status
	 */
	private boolean connected = false;
	/**
	 * Bluetooth socket instance
     */
	private BlueSocket bluetoothSocket = new BlueSocket();
	/**
	 * Data buffer for receiving data
     */
	private byte[] receiveBuffer = new byte[5000];

	/**
	 * Connect to the device by specific MAC address
	 * @param mac MAC address of the device
     */
	public final void connect(String mac, Context con, long time) {
		connected = bluetoothSocket.isConnected();
		if (connected) {
			bluetoothSocket.close();
		}

		bluetoothSocket = new BlueSocket(mac);
		connected = bluetoothSocket.connect(time);
	}
	
	private void connectWithCallback(String mac, ConnectCallback cc, long time) {
		connected = bluetoothSocket.isConnected();
		if (connected) {
			bluetoothSocket.close();
		}

		bluetoothSocket = new BlueSocket(mac, cc);
		connected = bluetoothSocket.connect(time);
	}

	/**
	 * Send data to connected device, and receive the response data synchronously
	 * @param data Data to be send
	 * @return Response data by byte array
     */
	public final byte[] sendAndReceive(byte[] data, int outTime) {
		connected = bluetoothSocket.isConnected();
		if (connected) {
			if (null == data) {
				return null;
			}
			int sendLen = bluetoothSocket.send(data, outTime);

			AFCharUtils.showLogD(LOG_TAG, "l::" + sendLen);

			receiveBuffer = bluetoothSocket.receive();

			if (sendLen > 0 && null != receiveBuffer) {
				return receiveBuffer;
			}
		}
		return null;
	}

	/**
	 * Send data to connected device, do NOT receive the response data
	 * @param data Data to be sent
	 * @return Number of bytes sent, or 0 if not all were sent
     */
	public final int sendOnly(byte[] data, int outTime) {
		int sendLen;
		connected = bluetoothSocket.isConnected();
		if (connected) {
			if (null == data) {
				return 0;
			}
			AFCharUtils.showLogD(LOG_TAG, "orderStr::" + AFCharUtils.showResult16Str(data));

			sendLen = bluetoothSocket.send(data, outTime);

			AFCharUtils.showLogD(LOG_TAG, "l::" + sendLen);

			if (sendLen == data.length) {
				return sendLen;
			}
		}
		return 0;
	}

	/**
	 * Whether there is connection between local device and remote device
	 * @return Connection status
     */
	public final boolean isConnected() {
		connected = bluetoothSocket.isConnected();
		return this.connected;
	}

	/**
	 * Disconnect from remote device
	 * @return Disconnect result
     */
	public final boolean disconnect() {
		bluetoothSocket.close();
		this.connected = false;
		return this.connected;
	}

	/**
	 * Get bond state code if the bluetooth connection
	 * @return State code
     */
	private int getBondState() {
		return bluetoothSocket.getBondStateCode();
	}

	/**
	 * Transfer bytes to integer
	 * @param b Byte array to be transferred
	 * @return Transferred integer
     */
	private static int bytesToInt(byte[] b) {
		int addr = 0;
		for (int i = 0; i < b.length; i++) {
			addr = addr << 8 | (0xff & b[i]);
		}
		return addr;
	}

	/**
	 * To check if the String itself is a pure number.
	 * @param strnum String to check
	 * @return true if the string is non-empty and contains only digits
     */
	private static boolean isNumeric(String strnum) {
		Pattern pattern;
		Matcher isnum;
		String regex = "[0-9]*";
		pattern = Pattern.compile(regex);

		if (!"".equals(strnum)) {
			isnum = pattern.matcher(strnum);
		} else {
			return false;
		}
		return isnum.matches();
	}

	/**
	 * 异或运算
	 *
	 * @param byteIn
	 *            要进行异或运算的整个数组
	 * @return 异或结果
	 */
	private static byte xorChecksum(byte[] byteIn) {
		byte result = 0;
		for (int i=0; i < byteIn.length; i++){
			result ^= byteIn[i];
		}
		return result;
	}

	/**
	 * 获得连接的蓝牙设备实例
	 *
	 * @return 连接的蓝牙设备实例
     */
	public final AFBleDevice getBleDevice() {
		return bluetoothSocket.isConnected() ? new AFBleDevice(bluetoothSocket.getDeviceName(), bluetoothSocket.getDeviceAddress(), null) : null;
	}
}
