package com.zenrebex.anf01.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;

import com.zenrebex.anf01.lib.util.AFCharUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bluetooth Server Device Connection Class
 * 蓝牙3.0套接字类，通过socket的方式连接并接收设备发送过来的数据
 */
public final class BlueSocket {

	private static final String LOG_TAG = "BlueSocket";

	/**
	 * Bluetooth UUID
	 */
	private static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * Read lock A for operation on byte array of this instance
	 */
	private static final byte LOCK_A_ACQUIRE = 1;
	/**
	 * Read lock A released
	 */
	private static final byte LOCK_A_RELEASE = 2;
	/**
	 * Write lock B for operation on byte array of this instance
	 */
	static final byte LOCK_B_ACQUIRE = 3;
	/**
	 * Write lock B released
	 */
	static final byte LOCK_B_RELEASE = 4;

	/**
	 * Connection status
	 */
	private int connectState = 1;
	/**
	 * Buffer to receive from socket
	 */
	static int bufferSize =3072;
	byte[] buffer = new byte[bufferSize];
	/**
	 * Length of the data received
	 */
	int receivedCount = 0;
	/**
	 * Whether connected to a bluetooth device
	 */
	boolean connected = false;
	/**
	 * Bluetooth adapter on this device
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Connection socket
	 */
	BluetoothSocket socket = null;
	/**
	 * Input stream from connected device
	 */
	InputStream inputStream = null;
	/**
	 * Output stream to connected device
	 */
	OutputStream outputStream = null;
	/**
	 * Total # of bytes received through this socket connection
	 */
	long totalBytesReceived = 0;
	/**
	 * Total # of bytes sent through this socket connection
	 */
	private long totalBytesSent = 0;
	/**
	 * Time the connection was established
	 */
	private long connectStartTime = 0;
	/**
	 * Time the connection was closed
	 */
	long connectEndTime = 0;
	/**
	 * The flag of receiving
	 */
	boolean receiving = false;
	/**
	 * Byte array read lock
	 */
	private volatile boolean readLocked = false;
	/**
	 * Byte array write lock
	 */
	private volatile boolean writeLocked = false;
	/**
	 * Ready to shutdown this socket connection instance
	 */
	boolean closing = false;
	/**
	 * Key to stop receiving data
	 */
	private boolean stopReceive = false;
	/**
	 * Bluetooth data receiving thread
	 */
	private ReceiveThread receiveThread = new ReceiveThread(this);
	/**
	 * Time out flag for receiving data
     */
	private boolean timedOut = false;
	/**
	 * The connect request time
     */
	long connectRequestTime = 0;
	/**
	 * Time Stamp of send time start
     */
	private long sendTime = 0;
	/**
	 * Current time stamp
     */
	long currentTime = 0;
	/**
	 * One package data received finished flag
     */
	boolean packetComplete = false;
	/**
	 * Connect error flag
     */
	boolean connectError = false;
	/**
	 * Data length received
     */
	int receivedLen = 0;
	/**
	 * Data length expected
     */
	int expectedLen = 0;
	/**
	 * Receiving data time out seconds
	 */
	private int timeoutSeconds = 0;
	/**
	 * SDK Version from android OS
	 */
	private static final int SDK_VERSION = Build.VERSION.SDK_INT;
	/**
	 * Connecting device
	 */
	private BluetoothDevice remoteDevice;
	/**
	 * Connecting call back
	 */
	ConnectCallback callback;
	/**
	 * Thread pool instance
     */
	private static ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * MAC address of connect device
	 */
	private String macAddress = null;

	public BlueSocket(){
	}

	public BlueSocket(String mac) {
		AFCharUtils.showLogD(LOG_TAG, "BlueSocket::");
		macAddress = mac;
	}

	/**
	 * Construct BlueSocket instance
	 * @param mac MAC address
	 * @param cb Connect call back
     */
	public BlueSocket(String mac, ConnectCallback cb) {
		macAddress = mac;
		callback = cb;
	}

	/**
	 * Set the buffer size of socket to receive data
	 * @param len Number of bytes of byte array buffer
     */
	static void setBufferSize(int len) {
		bufferSize = len;
	}

	/**
	 * Get connect time in seconds
	 * @return Connection duration
     */
	private long getConnectDuration() {
		if (0 == connectStartTime) {
			return 0;
		} else if (0 == connectEndTime) {
			return (System.currentTimeMillis() - connectStartTime) / 1000;
		} else {
			return (connectEndTime - connectStartTime) / 1000;
		}
	}

	/**
	 * Close bluetooth connection
	 */
	public final void close() {
		AFCharUtils.showLogD(LOG_TAG, "closeConn");

		if (connected) {
			timeoutSeconds = 0;
			sendTime = 0;
			currentTime = 0;

			try {
				closing = true;
				if (null != inputStream) {
					inputStream.close();
					AFCharUtils.showLogD(LOG_TAG, "closeConn::this.misIn.close()");
				}
				if (null != outputStream) {
					outputStream.close();
				}
				if (null != socket) {
					socket.close();
				}
				connected = false;
			} catch (IOException e) {
				inputStream = null;
				outputStream = null;
				socket = null;
				connected = false;
			} finally {
				connectEndTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Connect to bluetooth device with MAC address
	 * @return true if connect is successful, false if not
	 */
	public final boolean connect(long outTime) {
		if (!bluetoothAdapter.isEnabled()) {
			return false;
		}
		if (connected) {
			this.close();
		}

		AFCharUtils.showLogD(LOG_TAG, "outTime::" + outTime);
		AFCharUtils.showLogD(LOG_TAG, "MAC::" + macAddress);
		remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
		UUID uuid = UUID.fromString(SPP_UUID);

		try {
			AFCharUtils.showLogD(LOG_TAG, "start outTimetask...");
			connectRequestTime = System.currentTimeMillis();
			Thread thread = new Thread(new ConnectTimeoutTask(this, outTime));
			thread.start();

			AFCharUtils.showLogD(LOG_TAG, "SDK_VER::" + SDK_VERSION);


			bluetoothAdapter.cancelDiscovery();
			if (SDK_VERSION >= 10) {
				socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(uuid);
			} else {
				socket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
			}

			AFCharUtils.showLogD(LOG_TAG, "mbsSocket.connect()...");
			socket.connect();
			this.closing = false;
			this.outputStream = this.socket.getOutputStream();
			this.inputStream = this.socket.getInputStream();
			connected = true;
			connectStartTime = System.currentTimeMillis();
			this.receiveThread = new ReceiveThread(this);
			this.receiveThread.start();
			this.outputStream.flush();
			SystemClock.sleep(200);

		} catch (IOException e) {
			this.close();
			if (null != socket) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			connectError = true;
			return false;
		} finally {
			connectEndTime = 0;
		}
		return true;
	}

	/**
	 * Get bond state of connected device
	 * @return Bond state
     */
	public final int getBondStateCode() {
		switch (remoteDevice.getBondState()) {
		case BluetoothDevice.BOND_NONE:
			return 0;
		case BluetoothDevice.BOND_BONDING:
			return 1;
		case BluetoothDevice.BOND_BONDED:
			return 2;
		default:
			return 111;
		}
	}

	/**
	 * Check if there is live connection to remote device
	 * @return Whether the blue socket is connected
     */
	public final boolean isConnected() {
		return connected;
	}

	/**
	 * Get total bytes received
	 * @return Total number of bytes received
     */
	private long getTotalBytesReceived() {
		return totalBytesReceived;
	}

	/**
	 * Get total bytes sent
	 * @return Total number of bytes sent
     */
	private long getTotalBytesSent() {
		return totalBytesSent;
	}

	/**
	 * Get bytes received in buffer
	 * @return Number of bytes in buffer
     */
	private int getReceivedCount() {
		return receivedCount;
	}

	/**
	 * Send byte array
	 * @param out Byte array to be sent out from socket
	 * @return Number of bytes sent
     */
	protected final int send(byte[] out, int timeout) {
		int len = 0;
		if (connected) {
			try {
				receivedCount = 0;
				receivedLen = 0;
				expectedLen = 0;
				BlueSocket.bufferSize = 3072;
				this.buffer = new byte[BlueSocket.bufferSize];
				timeoutSeconds = timeout;
				sendTime = System.currentTimeMillis();
				AFCharUtils.showLogD(LOG_TAG, "sendTime.in.SendData::" + sendTime);
				timedOut = false;
				packetComplete = false;
				SystemClock.sleep(100);

				this.outputStream.flush();
				this.outputStream.write(out);
				this.outputStream.flush();

				len = out.length;
				totalBytesSent += len;

			} catch (IOException e) {
				this.close();
				len = -3;
			}
		} else {
			len = -2;
		}

		return len;
	}


	/**
	 * Receive bytes from port
	 * @return Byte array received from port
     */
	protected final byte[] receive() {

		if (!connected) return null;
		AFCharUtils.showLogD(LOG_TAG, "mbReceiveThread::" + receiving);

		if (!receiving) {
			if (SDK_VERSION >= 11) {
				receiveThread.start();
			}
			SystemClock.sleep(50);
		}


		AFCharUtils.showLogD(LOG_TAG, "outTime* 1000::" + timeoutSeconds * 1000);
		byte[] recvData;
		stopReceive = false;

		while (receivedCount <= 0) {
			SystemClock.sleep(500);
			if (System.currentTimeMillis() - sendTime > timeoutSeconds * 1000) {
				timedOut = true;
				break;
			}
		}

		AFCharUtils.showLogD(LOG_TAG, "isTimeOut::" + timedOut);
		if (timedOut) {
			return new byte[]{0x30, 0x37};
		}

		while (connected) {
			if (receivedCount > 0) { //可以接收数据了
				AFCharUtils.showLogD(LOG_TAG, "miBufDataSite::" + receivedCount);

				this.acquireLock(LOCK_A_ACQUIRE);
				recvData = new byte[receivedCount];

				for (int ii = 0; ii < receivedCount; ii++) {
					recvData[ii] = buffer[ii];
				}
				receivedCount = 0;
				receivedLen = 0;
				expectedLen = 0;
				BlueSocket.bufferSize = 3072;
				buffer = new byte[BlueSocket.bufferSize];

				this.releaseLock(LOCK_A_RELEASE);
				AFCharUtils.showLogD(LOG_TAG, "set outTime = 0");
				timeoutSeconds = 0;
				return recvData;

			} else {
				SystemClock.sleep(100);
			}
		}
		return null;
	}

	/**
	 * Stop receiving data
	 */
	private void stopReceiving() {
		AFCharUtils.showLogD(LOG_TAG, "killReceiveData_StopFlg");
		stopReceive = true;
	}

	/**
	 * Acquire lock
	 * @param e The lock flag to be acquired
     */
	synchronized void acquireLock(byte e) {
		if (LOCK_A_ACQUIRE == e) { // 读
			while (writeLocked) {
				SystemClock.sleep(2);
			}
			readLocked = true;
		} else if (LOCK_B_ACQUIRE == e) { // 写
			while (readLocked) {
				SystemClock.sleep(2);
			}
			writeLocked = true;
		}
	}

	/**
	 * Release lock
	 * @param e Lock flag to be released
     */
	final void releaseLock(byte e) {
		if (LOCK_A_RELEASE == e) {
			readLocked = false;
		} else if (LOCK_B_RELEASE == e) {
			writeLocked = false;
		}
	}

	/**
	 * 获取蓝牙设备的名称
	 *
	 * @return 蓝牙设备的名称
     */
	public final String getDeviceName() {
		if (connected) {
			return remoteDevice.getName();
		} else {
			return null;
		}
	}

	/**
	 * 获取蓝牙设备的地址
	 *
	 * @return 蓝牙设备的地址
     */
	public final String getDeviceAddress() {
		if (connected) {
			return remoteDevice.getAddress();
		} else {
			return null;
		}
	}

	/**
	 * Always returns null
	 */
	public static String getDeviceInfo() {
		return null;
	}
}
