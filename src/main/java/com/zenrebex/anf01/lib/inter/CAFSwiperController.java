/*
 * Bridges an app and a Bluetooth card-reading POS device: public calls check state, hand work to
 * AFBluetoothManager, and report results through AFSwiperControllerListener. Blocking device calls
 * run on worker threads that store their reply in resMap and post a numeric message to mHandler,
 * whose handleMessage parses the reply and either calls the listener or posts the next step. A
 * card transaction follows a fixed chain: setTradeParam for date and time, startPos, then
 * magnetic-track reading or an IC/contactless exchange, and for IC cards sendOnlineTransResult.
 * The isTransfering flag stops a new device call while another is in progress. Key import, MAC,
 * device info and field 59 calls instead block the calling thread and return their result
 * directly.
 */
package com.zenrebex.anf01.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import com.zenrebex.anf01.lib.core.AFBluetoothManager;
import app.emv.core.model.TlvEntry;
import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.util.AFCharUtils;
import com.zenrebex.anf01.lib.util.CryptoUtils;
import com.zenrebex.anf01.lib.util.KeyConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief pos刷卡设备操作控制类（负责和pos刷卡设备间的通信和交易处理）该类只传递和解析交易数据，不处理具体交易逻辑和业务，具体交易逻辑和业务请放在cop端处理
 */
public class CAFSwiperController {

	private static final String TAG = "CAFSwiperController";
	AFSwiperControllerListener m_swiperControllerListener = null; // 刷卡类回调接口
	AFCardType m_cardType; // 卡类型
	private Context m_ctx = null;
	/**
	 * Set by cancleSwipe when no blocking device call is running; no method here reads it back.
	 */
	private boolean isCancleTrade = false;
	/**
	 * True only while a worker thread is inside openDevice or inputPinBlock; cancleSwipe uses it
	 * to decide whether a cancel command can be sent to the device right now.
	 */
	boolean isStartCSwipe= false;
	AFBluetoothManager m_blueManager = null; // 蓝牙操作类管理器
	private BluetoothAdapter m_bluetoothAdapter = null;

	/**
	 * Rebuilt by changeList on every scan hit, and this same list object is what
	 * onDeviceListRefresh hands to the listener.
	 */
	List<AFBleDevice> list = new ArrayList<AFBleDevice>();
	/**
	 * Single slot shared by every asynchronous step: a worker thread writes the device reply here
	 * and then posts a message, so the handler reads it only after the write; isTransfering keeps
	 * two steps from overwriting it at the same time.
	 */
	Map<String, String> resMap = null; // 接口返回数据
	Map<String, String> cardInfos = null; // 卡信息
	/**
	 * Busy flag checked by every public device call; it is set before a device call starts and
	 * cleared when the result is handled, or right after the call returns for the blocking
	 * methods.
	 */
	boolean isTransfering = false; // 是否正在处理交易
	/**
	 * Set through setTradeParam order 1; getPinBlock(int) accepts only the values 2 and 4, and the
	 * default 0 fails that check.
	 */
	int m_transType = 0; // 交易类型
	String m_amount = ""; // 金额
	/**
	 * startPos rejects the trade unless this and m_transTime are exactly six characters long.
	 */
	String m_transDate = ""; // 交易日期（YYMMDD）
	String m_transTime = ""; // 交易时间
	private String m_cardNumber = ""; // 卡号

	/**
	 * Keys of the maps given to the listener in onReturnCardInfo, onReturnPinBlock and
	 * getDeviceInfo; they are distinct from the short device tags ("01", "5A" and so on) that
	 * appear in resMap.
	 */
	public final static String AF_RETURN_MAP_KEY_TRACK1 = "TRACK1"; // 一磁道数据
	public final static String AF_RETURN_MAP_KEY_TRACK2 = "TRACK2"; // 二磁道数据
	public final static String AF_RETURN_MAP_KEY_TRACK3 = "TRACK3"; // 三磁道数据
	public final static String AF_RETURN_MAP_KEY_EXPIRED = "EXPIRED"; // 卡有效期
	public final static String AF_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER"; // 卡号
	public final static String AF_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN"; // 终端序列号
	public final static String AF_RETURN_MAP_KEY_KSN = "KSN"; // KSN
	public final static String AF_RETURN_MAP_KEY_RANDOM = "RANDOM"; // 随机数
	public final static String AF_RETURN_MAP_KEY_PINBLOCK = "PINBLOCK"; // pinblock密文
	public final static String AF_RETURN_MAP_KEY_ENCTRACK = "ENCTRACK"; // 磁道密文
	public final static String AF_RETURN_MAP_KEY_CRDSQN = "CRDSQN"; // 卡序列号
	public final static String AF_RETURN_MAP_KEY_ICDATA = "ICDATA"; // ic卡数据
	public final static String AF_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG"; // ic卡标识
	public final static String AF_RETURN_MAP_KEY_TRACK1LENGTH = "TRACK1LENGTH"; // 磁道一长度
	public final static String AF_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH"; // 磁道二长度
	public final static String AF_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH"; // 磁道三长度
	public final static String AF_RETURN_MAP_KEY_INIT = "INIT"; //初始化标志
	public final static String AF_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN"; //是否需要输入密码
	
	// 错误码
	public static final int AF_ERRORCODE_OK = 0; // 成功
	/**
	 * The 1xxx and 2xxx codes are only passed to onError; a caller tells failures apart by these
	 * values.
	 */
	public static final int AF_ERRORCODE_READ_TRACK1 = 2001; // 读取一磁道数据不正确
	public static final int AF_ERRORCODE_OPERATE_MSCARD = 2005;// 磁条卡操作失败
	public static final int AF_ERRORCODE_OPERATE_ICCARD = 2006;// 晶片卡操作失败
	public static final int AF_ERRORCODE_READ_TRACK3 = 2003;// 读取三磁道数据错误
	public static final int AF_ERRORCODE_READ_TRACK2 = 2002;// 读取二磁道数据错误
	public static final int AF_ERRORCODE_PARAM = 2004;// 参数错误
	public static final int AF_ERRORCODE_READ_CARDNUMBER = 1002;// 没有读取到卡号
	public static final int AF_ERRORCODE_FAILED = 1001; // 操作失败
	public static final int AF_ERRORCODE_BLT_SERVICE_NOTOPEN = 1003; // 蓝牙服务未打开
	public static final int AF_ERRORCODE_NEED_SWIPER = 2007; // 需要先刷卡
	public static final int AF_ERRORCODE_SWIPER_IC = 1007; // 非接刷卡需要改成接触式刷卡
	public static final int AF_ERRORCODE_TRANS_EXCEPTION = 1006; // 有异常卡片
	public static final int AF_ERRORCODE_TRANS_REFUSE = 1004; // 交易拒绝
	public static final int AF_ERRORCODE_TRANS_SERVICE_NOTALLOW = 1005; // 有服务代码不允许去刷卡
	public static final int AF_ERRORCODE_TRANSMITING = 1008;// 正在传输
	public static final int AF_ERRORCODE_NO_RECEIVE_DATA =2008; //没有收到发卡行返回数据

	/**
	 * Callback from the Bluetooth manager; it does no work itself but turns each scan or
	 * connection state into a handler message, so listener calls run on the handler's thread.
	 */
	private BlueStateListener listener = new BlueStateListener() {

		@Override
		public void scanDeviceState(int state, AFBleDevice device) {
			AFCharUtils.showLogD(TAG, "state::" + state);
			// Only states 1 and 0 are mapped; any other scan state is ignored.
			if (state == 1) { // 扫描到设备
				changeList();
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1063);
				}
			} else if (state == 0) { // 扫描结束
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1064);
				}
			}
		}

		@Override
		public void conDeviceState(int state, AFBleDevice device) {
			AFCharUtils.showLogD(TAG, "state::" + state);
			// Any connection state other than 0 or 1 is treated as a disconnect (message 1004).
			if (state == 0) { // 连接失败
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1002);
				}
			} else if (state == 1) { // 连接成功
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1001);
				}
			} else {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1004);
				}
			}

		}

		@Override
		public void deviceNoConnect() {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(1003);
			}
		}
	};

	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates the controller, and every listener callback below runs on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Message codes come in pairs: an even "start" code launches a worker thread, and the
			// code it posts back parses resMap. For example, 1021 leads to 1022, 1025 and 1069
			// both lead to 1026, and startPos posts 1014.
			switch (msg.what) {

			case 1014:// 返回交易初始化数据及发出打开设备命令
				// Cleared before dealOpenDevice so that its !isTransfering checks let the next
				// step (1021, 1025 or 1069) be posted.
				isTransfering = false;
				dealOpenDevice(resMap);
				break;
			case 1021: // 磁条卡读取磁道数据
				isTransfering = true;
				// readTrackInfo blocks, so it runs off the handler thread; its reply lands in
				// resMap before 1022 is posted.
				new Thread(new Runnable() {
					public void run() {
						resMap = m_blueManager.readTrackInfo();
						mHandler.sendEmptyMessage(1022);
					};
				}).start();
				break;
			case 1022:// 返回卡号/三道数据/密文数据
				isTransfering = false;// 交易结束
				cardInfos = getTrackInfoTLV(resMap);
				if (cardInfos != null) {
					// getTrackInfoTLV has already reported any failure to the listener when it
					// returns null, so nothing more is sent here.
					m_swiperControllerListener.onReturnCardInfo(cardInfos,
							m_cardType);
				}
				break;
			case 1028: // 返回发行行返回的数据
				isTransfering = false; // 交易结束
				// Result of sendOnlineTransResult; dealPBOCTransTwoTLV sends onPBOCTwo or onError
				// by itself.
				dealPBOCTransTwoTLV(resMap);
				break;
			case 1025: // 去发卡行交易
				isTransfering = true;
				new Thread(new Runnable() {
					public void run() {
						AFCharUtils.showLogD(TAG, "dealPBOCStandTrans before..." + String.valueOf(m_transType));
						resMap = m_blueManager.startPbocTrans(m_transType, m_amount, m_transDate,
								m_transTime);
						mHandler.sendEmptyMessage(1026);
					};
				}).start();
				break;
			case 1026: // ic卡交易数据返回
				isTransfering= false;	
				 cardInfos = dealPBOCTransTLV(resMap);
				if (cardInfos != null) {
					// Marks the card data as coming from the chip; this covers both contact (1025)
					// and contactless (1069) exchanges, since both post 1026.
					cardInfos.put(AF_RETURN_MAP_KEY_ICCARDFLAG, "01");
					m_swiperControllerListener.onReturnCardInfo(cardInfos,
							m_cardType);
				}
				break;
			// Same as 1025 but uses the contactless call; m_cardType is RF_CARD here and may
			// become PAY_CARD in dealPBOCTransTLV.
			case 1069: // 非接交易
				isTransfering = true;
				new Thread(new Runnable() {
					public void run() {
						AFCharUtils.showLogD(TAG, "dealPBOCStandTrans before..." + String.valueOf(m_transType));
						resMap = m_blueManager.startRfTrans(m_transType, m_amount, m_transDate,
								m_transTime);
						mHandler.sendEmptyMessage(1026);
					};
				}).start();
				
				break;
			// Every connection-loss message clears the busy flag so that a new call can start
			// after reconnecting, except 1001, which leaves it untouched.
			case 1003:// 设备未连接
				isTransfering = false;
				m_swiperControllerListener.onWaitingForDevice();
				break;
			case 1002:
				isTransfering = false;
				m_swiperControllerListener.onDeviceConnectedFailed();
				break;
			case 1001:
				m_swiperControllerListener.onDeviceConnected();
				break;
			case 1004:
				isTransfering = false;
				AFCharUtils.showLogD(TAG, "AFConstant.STATE_DISCONNECTED");
				m_swiperControllerListener.onDeviceDisconnected();
				break;
			case 1063:
				AFCharUtils.showLogD(TAG, "AFConstant.STATE_SCAN_SUCCESS");
				m_swiperControllerListener.onDeviceListRefresh(list);
				break;
			case 1064:
				AFCharUtils.showLogD(TAG, "AFConstant.STATE_SCAN_OVER");
				m_swiperControllerListener.onDeviceScanStopped();
				break;
			// 1065 sends a full cancel and 1066 a send-only cancel; both run on worker threads
			// because the manager calls may block.
			case 1065:
				new Thread(new Runnable() {
					public void run() {
						m_blueManager.cancelTrade();
					};
				}).start();

				break;
			case 1066:
				new Thread(new Runnable() {
					public void run() {
						m_blueManager.cancelTradeOnlySend();
					};
				}).start();

				break;
			// Received message that is deliberately dropped.
			case 1067:

				break;
			case 1068:
				isTransfering = false;
				dealMoneyForListener(resMap);
				break;
			case 1032:
				isTransfering = false;
				dealPinBlockForListener(resMap);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * @brief 创建刷卡控制类对象
	 * @param[in]ctx
	 *            上下文对象
	 * @param[in]swiperControllerListener
	 *            刷卡回调接口
	 */
	public CAFSwiperController(Context ctx,
			AFSwiperControllerListener swiperControllerListener) {
		this.m_ctx = ctx;
		this.m_swiperControllerListener = swiperControllerListener;
		// The manager comes from getInstance with this controller's listener, so scan and connect
		// events are routed back through mHandler.
		m_blueManager = AFBluetoothManager.getInstance(m_ctx, listener);
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * @brief 释放刷卡控制类对象
	 * 
	 * @return void
	 */
	public void clearController() {
		// Resets transaction state and releases the manager; the controller cannot be used again
		// afterwards, because most methods call m_blueManager without a null check.
		isTransfering = false; // 是否正在处理交易
		list.clear();
		resMap = null; // 接口返回数据
		cardInfos = null; // 卡信息
		m_transType = 0; // 交易类型
		m_amount = ""; // 金额
		m_cardNumber = ""; // 卡号
		m_blueManager.release();
		m_blueManager = null;
		m_bluetoothAdapter = null;
		m_ctx = null;
	}

	/**
	 * @brief 开始蓝牙搜索
	 * @param[in] strArray
	 *            搜索的蓝牙设备名前缀数组
	 * @return void
	 */
	public void startScanDevice(String[] strArray) {
		AFCharUtils.showLogD(TAG, "enter startScanDevice ......");
		// With no Bluetooth adapter on the device the call returns silently, without any listener
		// callback.
		if (m_bluetoothAdapter == null) {
			return;
		}
		// 未开启蓝牙
		if (!m_bluetoothAdapter.isEnabled()) {
			AFCharUtils.showLogD(TAG, "please Open blueTooth...");
			m_swiperControllerListener
					.onError(AF_ERRORCODE_BLT_SERVICE_NOTOPEN);
			return;
		}

		List<String> names = null;
		// A null or empty prefix array leaves names null, and null is what reaches setScanFilter;
		// otherwise each prefix is copied in order.
		if (strArray != null && strArray.length != 0) {
			names = new ArrayList<String>();
			for (int i = 0; i < strArray.length; i++) {
				names.add(strArray[i]);
			}
		}

		m_swiperControllerListener.onDeviceScanning(); // 蓝牙正在扫描
		// The filter must be set before startScan so that the scan uses it; onDeviceScanning is
		// called before the scan starts.
		m_blueManager.setScanFilter(names);
		m_blueManager.startScan();
	}

	/**
	 * @brief 停止刷卡设备蓝牙搜索
	 * 
	 * @return void
	 */
	public void stopScanDevice() {
		AFCharUtils.showLogD(TAG, "enter stopScanDevice ......");
		if (m_blueManager != null) {
			m_blueManager.stopScan();
		}
	}

	/**
	 * @brief 连接蓝牙刷卡设备
	 * @param[in]deviceAddress
	 *            连接的设备地址
	 * @param[in] connectWaitTimeoutSeconds
	 *            连接超时时间（单位：秒）
	 * @return void
	 * */
	public void connectDevice(String deviceAddress,
			long connectWaitTimeoutSeconds) {
		AFCharUtils.showLogD(TAG, "enter connectDevice ......");
		if (!m_bluetoothAdapter.isEnabled()) {
			// 设备未打开
			m_swiperControllerListener
					.onError(AF_ERRORCODE_BLT_SERVICE_NOTOPEN);
			return;
		}
		// The timeout is given in seconds and the manager expects milliseconds, so 10 becomes
		// 10000.
		m_blueManager.connect(deviceAddress, connectWaitTimeoutSeconds*1000);
	}

	/**
	 * @brief 断开已连接的刷卡设备
	 * 
	 * @return void
	 */
	public void disconnectDevice() {
		AFCharUtils.showLogD(TAG, "enter disconnectDevice ......");
		if (m_blueManager != null) {
			// The trade is cancelled before the link is dropped, so the device is not left waiting
			// in a transaction; both calls block the caller.
			m_blueManager.cancelTrade();
			m_blueManager.disconnect();
		}
	}

	/**
	 * @brief 判断蓝牙设备是否已连接
	 */
	public boolean isConnected() {
		boolean isConnected = false;
		// After clearController the manager is null, and this reports false instead of throwing.
		if (m_blueManager == null) {
			isConnected = false;
		} else {
			isConnected = m_blueManager.isConnected();
		}
		return isConnected;
	}

	/**
	 * @brief 获取已连接的设备信息（终端序列号、初始化标志、密钥序列号）
	 * @return 设备信息（出错返回null）
	 */
	public Map<String, String> getDeviceInfo() {
		AFCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
		// Unlike startPos, this and the other synchronous queries block the calling thread until
		// the device answers.
		if (!m_blueManager.isConnected()) {
			// 未连接
			m_swiperControllerListener.onWaitingForDevice();
			return null;
		}

		if (isTransfering) {
			// 正在传输
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return null;
		}
		// The flag is held only for the duration of the blocking call, so a concurrent
		// asynchronous call is refused with AF_ERRORCODE_TRANSMITING.
		this.isTransfering = true;
		Map<String, String> resultMap = m_blueManager.getDeviceInfo();
		this.isTransfering = false;
		// Every reply carries its status under key "0000": "0001" means failure and "0002"
		// timeout; any other value, or no value, is treated as success.
		String retCode = resultMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return null;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener
					.onTimeout();
			return null;
		}

		// Only three device tags are copied out: "01" becomes TERMINALSN, "02" INIT and "06" KSN;
		// a missing tag is stored as null.
		Map<String, String> map = new HashMap<String, String>();
		String termailSn = resultMap.get("01");// 终端序列号
		map.put(AF_RETURN_MAP_KEY_TERMINALSN, termailSn);
		String needInitFlag = resultMap.get("02");// 是否需要初始化
		map.put(AF_RETURN_MAP_KEY_INIT, needInitFlag);
		String ksn = resultMap.get("06");// 密钥序列号
		map.put(AF_RETURN_MAP_KEY_KSN, ksn);
		return map;
	}
	
	/**
	 * Stores one transaction parameter selected by orderNO: 1 is the transaction type (parsed as
	 * an int, so a non-numeric value throws NumberFormatException), 2 the date and 3 the time;
	 * other numbers are ignored. Date and time must be set to six characters before startPos.
	 */
	public void setTradeParam(int orderNO , Object obj){
		AFCharUtils.showLogD(TAG, "enter setSwiperParameters ......");
		switch (orderNO) {
			case 1:
				m_transType = Integer.parseInt(String.valueOf(obj));
				break;
			case 2:
				m_transDate = String.valueOf(obj);
				break;
			case 3:
				m_transTime = String.valueOf(obj);
		}
	}
	
	/**
	 * @brief 开始交易，等待刷卡
	 * @param[in]amount
	 *            交易金额
	 * @param[in]timeout
	 *            超时时间
	 * @return void
	 */
	public void startPos(final String amount, final long timeout) {
		AFCharUtils.showLogD(TAG, "enter startPos ......");
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}

		if(this.isTransfering){
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return;
		}

		// For example "240115" passes the check, while "2024-01-15" or an unset empty string
		// returns AF_ERRORCODE_PARAM.
		if (m_transDate == null || m_transDate.length()!= 6) {// 交易日期为空
			m_swiperControllerListener.onError(AF_ERRORCODE_PARAM);
			return;
		}

		if (m_transTime == null || m_transTime.length()!=6) {// 交易时间为空
			m_swiperControllerListener.onError(AF_ERRORCODE_PARAM);
			return;
		}

		// A missing amount is sent as "0.00", so a later getPinBlock(int) finds a non-empty
		// amount.
		if (amount == null || "".equals(amount)) {
			this.m_amount = "0.00";
		} else {
			this.m_amount = amount;
		}
		// The flag is set before the thread starts, so a second startPos in the meantime fails
		// fast; message 1014 clears it again.
		this.isTransfering = true;
		m_swiperControllerListener.onWaitingForCardSwipe();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (m_blueManager != null) {
					isStartCSwipe = true;
					// The first argument 3 is passed to openDevice as-is; the call blocks until
					// the card is presented, the timeout ends or a cancel arrives.
					resMap = m_blueManager.openDevice(3, m_amount, (int)timeout, m_transType);
					isStartCSwipe = false;
					AFCharUtils.showLogD(TAG, "startCSwiper end......");
					// Posted even when openDevice returns null; dealOpenDevice then reports
					// AF_ERRORCODE_FAILED.
					mHandler.sendEmptyMessage(1014);
				} else {
					AFCharUtils.showLogE(TAG,
							"startCSwiper... m_blueManager is null");
					return;
				}
				
			}
		}).start();
	
	}

	/**
	 * @brief 发出取消刷卡命令 在pos收到刷卡命令回调和交易回调期间执行有效
	 * @return void
	 */
	public void cancleSwipe() {
		// While openDevice or inputPinBlock is blocking, a send-only cancel (message 1066) is
		// posted so that the device can abort and return status "0007".
		if (this.isStartCSwipe) {
			cancleTrade_onlySend();
		} else {
			this.isCancleTrade = true;
		}
	}

	/**
	 * @brief 导入主密钥
	 * @param[in]secretKey
	 *            密钥密文（16进制字符串）
	 * @return 是否成功
	 */
	public boolean importMainKey(String secretKey) {
		AFCharUtils.showLogD(TAG, "enter importMainKey ......");
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return false;
		}

		if(this.isTransfering){
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return false;
		}

		if (secretKey == null || secretKey.length() == 0) {
			m_swiperControllerListener.onError(AF_ERRORCODE_PARAM);
			return false;
		}
		// Two hex characters make one byte, so a 32-character key gives 16 bytes; with an odd
		// length the last character is not copied.
		int len = secretKey.length() / 2;
		byte[] keyBytes = new byte[len];
		System.arraycopy(AFCharUtils.hexString2ByteArray(secretKey), 0, keyBytes, 0, len);
		this.isTransfering = true;
		boolean isSucess = m_blueManager.importMainKey(keyBytes);
		this.isTransfering = false;
		return isSucess;
	}

	/**
	 * @brief 导入工作密钥 按PIN密钥、MAC密钥、磁道密钥的顺序拼接，三个参数至少填入一个
	 * @param[in]pinKey
	 *            PIN密钥 密文
	 * @param[in]macKey
	 *            MAC密钥 密文
	 * @param[in]trackKey
	 *            磁道密钥 密文
	 * @return 是否成功
	 */
	public boolean importSessionKey(String pinKey, String macKey, String trackKey) {
		AFCharUtils.showLogD(TAG, "enter importSessionKey ......");
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return false;
		}

		if(this.isTransfering){
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return false;
		}

		// Each key is optional: a null key adds zero bytes, and lengths are half the hex length as
		// in importMainKey.
		int len1 = 0;
		int len2 = 0;
		int len3 = 0;
		byte[] array1 = null;
		byte[] array2 = null;
		byte[] array3 = null;
		if (pinKey != null) {
			len1 = pinKey.length() / 2;
			array1 = AFCharUtils.hexString2ByteArray(pinKey);
		}
		if (macKey != null) {
			len2 = macKey.length() / 2;
			array2 = AFCharUtils.hexString2ByteArray(macKey);
		}
		if (trackKey != null) {
			len3 = trackKey.length() / 2;
			array3 = AFCharUtils.hexString2ByteArray(trackKey);
		}

		// Fails only when all three keys are null or empty, so a single key is enough.
		if (len3 == 0 && len1 == 0 && len2 == 0) {
			m_swiperControllerListener.onError(AF_ERRORCODE_PARAM);
			return false;
		}
		// Keys are packed in PIN, MAC, track order at running offsets; for example a 32-character
		// PIN key and a 32-character track key with no MAC key give 32 bytes, with the track key
		// starting at offset 16.
		byte[] keystr = new byte[len1 + len2 + len3];
		if (len1 != 0) {
			System.arraycopy(array1, 0, keystr, 0, len1);
		}
		if (len2 != 0) {
			System.arraycopy(array2, 0, keystr, len1, len2);
		}
		if (len3 != 0) {
			System.arraycopy(array3, 0, keystr, len1 + len2, len3);
		}
		this.isTransfering = true;
		boolean isSuccess = m_blueManager.importSessionKey(keystr);
		this.isTransfering = false;
		return isSuccess;
	}

	/**
	 * @brief 获取mac 收到组包后的返回码后，返回mac字符串给商户。
	 * @param[in]strMac
	 *            需要计算mac的数据
	 * @return MAC (数据不正确返回null）
	 */
	public String getMac(String strMac) {
		AFCharUtils.showLogD(TAG, "enter getMac ......");
		if (!m_blueManager.isConnected()) {
			// 未连接
			m_swiperControllerListener.onWaitingForDevice();
			return null;
		}

		if(this.isTransfering){
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return null;
		}

		if (strMac == null || strMac.length() == 0) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return null;
		}

		// The data must be whole bytes in hex, so "ABC" is rejected and "ABCD" accepted; both
		// checks report AF_ERRORCODE_FAILED rather than AF_ERRORCODE_PARAM.
		if(strMac.length()%2 != 0){
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return null;
		}

		this.isTransfering = true;
		Map<String, String> resultMap = m_blueManager.getMac(
				AFCharUtils.hexString2ByteArray(strMac), true);
		this.isTransfering = false;
		return dealMacTLV(resultMap);
	}

	/**
	 * @brief 获取pinBlock 收到组包后的返回码后，返回pinblock字符串给商户。
	 * @param[in]pin
	 *            明文密码
	 * @return pinBlock (出错返回null)
	 */
	public String getPinBlock(String pin) {
		AFCharUtils.showLogD(TAG, "enter getPinBlock ......");
		if (!m_blueManager.isConnected()) {
			// 未连接
			m_swiperControllerListener.onWaitingForDevice();
			return null;
		}

		if(this.isTransfering){
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return null;
		}

		// A card type is set only by dealOpenDevice or dealPBOCTransTLV, so a card must have been
		// read before a PIN block can be built.
		if (m_cardType != AFCardType.PAY_CARD
				&& m_cardType != AFCardType.MAGNETIC_CARD
				&& m_cardType != AFCardType.IC_CARD
				&& m_cardType != AFCardType.RF_CARD) {
			m_swiperControllerListener.onError(AF_ERRORCODE_NEED_SWIPER);
			return null;
		}
		// Builds the clear PIN block as a length prefix followed by the PIN padded with F to 14
		// characters; for "123456" the length is 6 and eight F characters are appended, while a
		// PIN longer than 14 characters gets no padding.
		int len = pin.length();
		String tmp = pin;
		// 补F
		for (int i = 0; i < 14 - len; i++) {
			tmp += "F";
		}
		// The prefix comes from the single character whose code equals the PIN length, rendered to
		// hex by AFCharUtils.
		String strsLen = AFCharUtils.showResult16Str(AFCharUtils
				.StringToByteArray((char) len + ""));
		String szStr = strsLen + tmp;
		byte[] pinbytes = AFCharUtils.hexString2ByteArray(szStr);
		// The block is encrypted on the phone with KeyConfig.pinKey before it is sent; the device
		// also receives the card type ordinal so that it can handle each card kind differently.
		byte[] encryByte = CryptoUtils.encrypt(AFCharUtils.StringToByteArray((KeyConfig.pinKey)), pinbytes);
		String encryStr = AFCharUtils.showResult16Str(encryByte);
		this.isTransfering = true;
		Map<String, String> resultMap = m_blueManager
				.getPinBlock(AFCharUtils.hexString2ByteArray(encryStr), m_cardType.ordinal());
		this.isTransfering = false;
		return dealPinBlock(resultMap);
	}

	/**
	 * @brief 同步联机交易结果 联机交易上传核心的交易结果
	 * @param[in]onlineResult
	 *            联机交易结果
	 * @param[in]onlineData
	 *            联机交易回送的数据
	 * @return void
	 */
	public void sendOnlineTransResult(final int onlineResult, final String onlineData) {
		// Empty or null issuer data is rejected before the busy check, so even an idle controller
		// reports AF_ERRORCODE_PARAM for it.
		if(onlineData==null || onlineData.compareTo("")==0){
			m_swiperControllerListener.onError(AF_ERRORCODE_PARAM);
			return;
		}	
		if(this.isTransfering){
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return;
		}
		this.isTransfering = true;
		new Thread(new Runnable() {
			public void run() {
				resMap = m_blueManager
						.sendOnlineResult(onlineResult,onlineData);
				// The issuer reply handled by message 1028 ends the IC card chain that startPos
				// began.
				mHandler.sendEmptyMessage(1028);
			};
		}).start();
	}

	/**
	 * Asks the device's own keypad for the PIN, without blocking the caller; the result arrives
	 * through onReturnPinBlock, or through onError, onTimeout or the cancel callbacks, once
	 * message 1032 is handled.
	 */
	public void getPinBlock(final int timeoutSeconds) {
		AFCharUtils.showLogD(TAG, "enter getPinBlock ......");
		if (!m_blueManager.isConnected()) {
			// 未连接
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}

		if(this.isTransfering){
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return;
		}
		
		// Only transaction types 2 and 4 allow keypad PIN entry; any other type reports
		// AF_ERRORCODE_NEED_SWIPER, as does an empty amount, which stays empty until startPos sets
		// it.
		if (this.m_transType != 2 && m_transType != 4) {
			m_swiperControllerListener.onError(AF_ERRORCODE_NEED_SWIPER);
			return;
		}
		
		if (m_amount == null || m_amount.length() == 0) {
			m_swiperControllerListener.onError(AF_ERRORCODE_NEED_SWIPER);
			return;
		}
		
		
		this.isTransfering = true;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (m_blueManager != null) {
					isStartCSwipe = true;
					// m_cardType comes from the last card read, so startPos must have run first.
					resMap = m_blueManager.inputPinBlock(timeoutSeconds, m_cardType.ordinal(), m_transType,
							m_amount);
					isStartCSwipe = false;
					
					// isStartCSwipe is already false when 1032 is posted, so a cancelSwipe after
					// this point only sets isCancleTrade.
					mHandler.sendEmptyMessage(1032);
				} else {
					AFCharUtils.showLogE(TAG,
							"startCSwiper... m_blueManager is null");
					return;
				}
				
			}
		}).start();
	}
	
	/**
	 * @brief 获取金额
	 * @param[in]tmieout 超时时间
	 */
	public void getMoney(final int tmieout){
		AFCharUtils.showLogD(TAG, "enter getMoney ......");
		if (!m_blueManager.isConnected()) {
			// 未连接
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}

		if(this.isTransfering){
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return;
		}
		
		
		// Cleared by message 1068 once the amount entered on the device has been parsed.
		this.isTransfering = true;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (m_blueManager != null) {
					resMap = m_blueManager.getMoney(tmieout);
					
					mHandler.sendEmptyMessage(1068);
				} else {
					AFCharUtils.showLogE(TAG,
							"startCSwiper... m_blueManager is null");
					return;
				}
				
			}
		}).start();
	
	}

	/**
	 * @purpose 获取59域数据
	 */
	public String getField59() {
		AFCharUtils.showLogD(TAG, "enter get59Field ......");
		if (!m_blueManager.isConnected()) {
			// 未连接
			m_swiperControllerListener.onWaitingForDevice();
			return null;
		}

		if(this.isTransfering){
			m_swiperControllerListener.onError(AF_ERRORCODE_TRANSMITING);
			return null;
		}

		
		// Blocks the caller like getDeviceInfo; the field 59 data is returned from tag "59" of the
		// reply.
		this.isTransfering = true;
		Map<String, String> resultMap = m_blueManager
				.getField59();
		this.isTransfering = false;
		return dealField59TLV(resultMap);
	}

	private String dealField59TLV(Map<String, String> tmpMap) {
		AFCharUtils.showLogD(TAG, "deal59FieldTLV...");
		// Same status convention as the other parsers; a missing "59" tag returns null without any
		// listener call.
		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return null;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return null;
		}
		String f59 = tmpMap.get("59");
		return f59;
	}
	
	/**
	 * Copies the manager's current device list into list so that the listener sees a snapshot
	 * taken when the scan hit arrived.
	 */
	final void changeList(){
		list.clear();
		for (AFBleDevice afBleDevice : m_blueManager.getDevices()) {
			AFCharUtils.showLogE(TAG, "address::" + afBleDevice.getAddress());
			list.add(afBleDevice);
		}
	}

	/**
	 * 处理开启读卡设备返回信息，按卡类型开始交易
	 */
	final void dealOpenDevice(Map<String, String> tmpMap) {
		AFCharUtils.showLogD(TAG, "dealOpenDevice...");
		// The handler always passes resMap itself, so this null check also covers tmpMap.
		if (resMap == null) {
			AFCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return;
		}
		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return;
		}
		// "0006" means the cancel key was pressed on the device and "0007" that cancelSwipe
		// aborted the swipe; both end the flow without reading a card type.
		if ("0006".equals(retCode)) {
			m_swiperControllerListener.onPressCancleKey();
			return;
		} else if("0007".equals(retCode)){
			m_swiperControllerListener.onCancleSwiper();
			return;
		}
		// Tag "01" holds the card kind as a raw character: code 1 is magnetic, 2 contact IC and 3
		// contactless. Only its first character is checked.
		String cardType = tmpMap.get("01");

		// 返回卡类型
		if (cardType != null) {
			// 1：磁条卡，2：ic卡，3：非接卡
			if(cardType.charAt(0) ==(char)2){//ic卡交易
				m_cardType = AFCardType.IC_CARD;
				//交易开始
				if(!isTransfering){
					// isTransfering was cleared by case 1014, so the next step is posted; it runs
					// after this method returns, on the same handler thread.
					mHandler.sendEmptyMessage(1025);
				}
			}else if(cardType.charAt(0) == (char)1){//磁条交易
				m_cardType = AFCardType.MAGNETIC_CARD;
				//交易开始
				if(!isTransfering){
					mHandler.sendEmptyMessage(1021);
				}
			}else if(cardType.charAt(0) == (char)3){//非接交易
				m_cardType =  AFCardType.RF_CARD;
		
				if(!isTransfering){
					mHandler.sendEmptyMessage(1069);
				}
			}
			else {
				// 未知卡类型
				m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			}

			// Sent right after the next step is posted, so the listener learns the card type
			// before any card data arrives.
			m_swiperControllerListener.onDetectedCard(m_cardType);
		}

		String needInitFlag = tmpMap.get("02");// 是否需要初始化
		if (needInitFlag != null) {
			// Stored in static KeyConfig, so the device's initialization flag stays visible after
			// this controller is gone.
			KeyConfig.initFlag = needInitFlag;
		}

	}

	/**
	 * 处理读卡返回数据（三道数据或二道数据）
	 */
	final Map<String, String> getTrackInfoTLV(Map<String, String> tmpMap) {
		// Turns the magnetic track reply into listener keys, returning null after reporting the
		// first problem found.
		Map<String, String> resultMap = new HashMap<String, String>();
		AFCharUtils.showLogD(TAG, "getTrackInfoTLV...");
		// Besides failure and timeout, "0003" means the magnetic card operation failed and "0005"
		// that the card has a chip and must be inserted.
		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return null;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return null;
		} else if ("0003".equals(retCode)) {
			m_swiperControllerListener
					.onError(AF_ERRORCODE_OPERATE_MSCARD);
			return null;
		} else if("0005".equals(retCode)){
			m_swiperControllerListener.onNeedInsertICCard();
			return null;
		}
		// Tag "01" is a status here: any value other than "00" means the card number could not be
		// read; a missing tag is allowed.
		String cardnumberStr = tmpMap.get("01");
		if (cardnumberStr != null && !"00".equals(cardnumberStr)) {
			// 卡号获取失败
			m_swiperControllerListener.onError(AF_ERRORCODE_READ_CARDNUMBER);
			return null;
		}

		cardnumberStr = tmpMap.get("05");
		if (cardnumberStr != null) {
			// Every F is removed, for example "1234567890123456789F" becomes
			// "1234567890123456789"; the result is also kept in m_cardNumber.
			m_cardNumber = cardnumberStr.replaceAll("F", "");
			if (m_cardNumber == null) {
				// 卡号为空
				m_swiperControllerListener.onError(AF_ERRORCODE_READ_CARDNUMBER);
				return null;
			}
			resultMap.put(AF_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
		}

		// The expiry date under tag "06" is mandatory; without it the whole read is rejected with
		// AF_ERRORCODE_READ_CARDNUMBER.
		cardnumberStr = tmpMap.get("06");

		if (cardnumberStr != null) {
			resultMap.put(AF_RETURN_MAP_KEY_EXPIRED, cardnumberStr);
		} else {
			// 有效期为空
			m_swiperControllerListener.onError(AF_ERRORCODE_READ_CARDNUMBER);
			return null;
		}

		// A track-2 status of "00" or "FF" counts as a failed read.
		cardnumberStr = tmpMap.get("08");
		if (cardnumberStr != null && ("00".equals(cardnumberStr) || "FF".equals(cardnumberStr))) {
			m_swiperControllerListener.onError(AF_ERRORCODE_READ_TRACK2);
			return null;
		}

		cardnumberStr = tmpMap.get("09");

		// Track 2 is optional; when present, its length in characters is reported with it, so 37
		// characters give "37".
		cardnumberStr = tmpMap.get("0A");
		if (cardnumberStr != null && cardnumberStr.length() > 0) {
			resultMap.put(AF_RETURN_MAP_KEY_TRACK2, cardnumberStr);
			resultMap.put(AF_RETURN_MAP_KEY_TRACK2LENGTH,
					String.valueOf(cardnumberStr.length()));
		}

		cardnumberStr = tmpMap.get("0B");
		if (cardnumberStr != null) {
			resultMap.put(AF_RETURN_MAP_KEY_TRACK3, cardnumberStr);
			resultMap.put(AF_RETURN_MAP_KEY_TRACK3LENGTH,
					String.valueOf(cardnumberStr.length()));
		}
		// Magnetic reads always ask for a PIN.
		resultMap.put(AF_RETURN_MAP_KEY_NEEDPIN, "01");
		return resultMap;
	}

	/**
	 * 处理MAC返回数据
	 */
	private String dealMacTLV(Map<String, String> tmpMap) {
		AFCharUtils.showLogD(TAG, "dealMacTLV...");
		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return null;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return null;
		}
		String tmp = tmpMap.get("01");// MAC
		return tmp;
	}

	/**
	 * 处理等待输入密码返回数据
	 */
	private String dealPinBlock(Map<String, String> tmpMap) {
		AFCharUtils.showLogD(TAG, "dealPinBlock...");
		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return null;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return null;
		}
		String tmp = tmpMap.get("01");// 密码密文
		return tmp;
	}
	
	
	
	/**
	 * Turns the keypad PIN reply from message 1032 into a single-entry map under PINBLOCK; cancel
	 * codes go to onPressCancleKey and onCancleSwiper as in dealOpenDevice.
	 */
	final void dealPinBlockForListener(Map<String, String> tmpMap){
		AFCharUtils.showLogD(TAG, "dealPinBlock...");
		if (tmpMap == null) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return;
		}
		Map<String ,String> resultMap = new HashMap<String, String>();
		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return;
		}else if ("0006".equals(retCode)) {
			m_swiperControllerListener.onPressCancleKey();
			return;
		}else if ("0007".equals(retCode)) {
			m_swiperControllerListener.onCancleSwiper();
			return;
		}
		
		String tmp = tmpMap.get("01");// 密码密文
		if (tmp == null) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return;
		}
		resultMap.put(AF_RETURN_MAP_KEY_PINBLOCK, tmp);
		m_swiperControllerListener.onReturnPinBlock(resultMap);

	}
	
	/**
	 * Handles the reply from getMoney via message 1068: the amount under tag "01" is passed on as
	 * the device returned it, and "0006" reports the cancel key.
	 */
	final void dealMoneyForListener(Map<String , String > tmpMap){
		AFCharUtils.showLogD(TAG, "dealMoneyBlock...");

		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return;
		}else if ("0006".equals(retCode)) {
			m_swiperControllerListener.onPressCancleKey();
			return;
		}
		
		String tmp = tmpMap.get("01");// 金额
		if (tmp == null) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
		return;
		}
		m_swiperControllerListener.onReturnMoney(tmp);
	}

	/**
	 * 处理获取时间返回数据
	 */
	private String dealGetTime(Map<String, String> tmpMap) {
		// Parses a time reply with the shared status convention; no method here calls it.
		AFCharUtils.showLogD(TAG, "dealGetTime...");
		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return null;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return null;
		}
		String tmp = tmpMap.get("01");// 时间
		return tmp;
	}

	/**
	 * 处理设置时间返回数据
	 */
	private boolean dealSetTime(Map<String, String> tmpMap) {
		// Returns true for any status other than failure or timeout, including a missing "0000"
		// entry.
		AFCharUtils.showLogD(TAG, "dealMoneyBlock...");

		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return false;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return false;
		}
		return true;
	}

	/**
	 * 处理联机交易结果返回数据
	 */
	final void dealPBOCTransTwoTLV(Map<String, String> tmpMap) {
		// Parses the second IC stage that follows sendOnlineTransResult; "0003" reports a chip
		// operation failure.
		AFCharUtils.showLogD(TAG, "dealPBOCTransTwoTLV...");
		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return;
		} else if ("0003".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_OPERATE_ICCARD);
			return;
		}
		// The card's answer comes as one hex TLV string under "cardReturn", which is parsed and
		// flattened with values kept as hex (scheme 2).
		String cardReturnStr = tmpMap.get("cardReturn");
		Map<String, String> tmpReturnMap = null;
		if (cardReturnStr != null && cardReturnStr.length() != 0) {
			byte[] array = AFCharUtils.hexString2ByteArray(cardReturnStr);
			ArrayList<TlvEntry> array_list = AFCharUtils.praseTLVStr(array);
			tmpReturnMap = list2Map(array_list, 2);
		} else {
			// 晶片卡未返回数据
			m_swiperControllerListener.onError(AF_ERRORCODE_NO_RECEIVE_DATA);
			return;
		}
		// DF75 holds the chip's final decision: "01" is passed on as onPBOCTwo result 1, "02" and
		// "04" both as result 2, and "05" as an unsupported service code. If DF75 is absent, no
		// callback is made at all.
		String dealResult = tmpMap.get("DF75");
		if(dealResult != null){
			if(dealResult.equals("01")){
				m_swiperControllerListener.onPBOCTwo(1, tmpReturnMap);
			}else if(dealResult.equals("02")){
				m_swiperControllerListener.onPBOCTwo(2, tmpReturnMap);
			}else if(dealResult.equals("04")){
				m_swiperControllerListener.onPBOCTwo(2, tmpReturnMap);
			}else if(dealResult.equals("05")){//不支持的服务码
				m_swiperControllerListener.onError(AF_ERRORCODE_TRANS_SERVICE_NOTALLOW);
			}else{// 其他情况
				m_swiperControllerListener.onError(AF_ERRORCODE_TRANS_EXCEPTION);
			}
		}
	}

	/**
	 * 处理IC卡交易返回数据
	 * 
	 * @param tmpMap
	 */
	final Map<String, String> dealPBOCTransTLV(Map<String, String> tmpMap) {
		// Builds the card-info map from the first IC or contactless reply; tags 57, 5A, 5F34, 5F24
		// and 55 carry the EMV track-2 equivalent, card number, sequence number, expiry and field
		// 55 data.
		AFCharUtils.showLogD(TAG, "dealPBOCTransTLV...");
		Map<String, String> infoMap = new HashMap<String, String>();
		String retCode = tmpMap.get("0000");
		if ("0001".equals(retCode)) {
			m_swiperControllerListener.onError(AF_ERRORCODE_FAILED);
			return null;
		} else if ("0002".equals(retCode)) {
			m_swiperControllerListener.onTimeout();
			return null;
		} else if ("0003".equals(retCode)) {
			m_swiperControllerListener
					.onError(AF_ERRORCODE_OPERATE_ICCARD);
			return null;
		}

		// Track-2 data is the only mandatory tag; its absence reports AF_ERRORCODE_READ_TRACK2.
		String icDataStr = tmpMap.get("57");
		if (icDataStr != null) {
			infoMap.put(AF_RETURN_MAP_KEY_TRACK2LENGTH,
					String.valueOf(icDataStr.length()));
			infoMap.put(AF_RETURN_MAP_KEY_TRACK2, icDataStr);
		} else {
			// 二道数据获取失败
			m_swiperControllerListener.onError(AF_ERRORCODE_READ_TRACK2);
			return null;
		}

		String cardnumberStr = tmpMap.get("5A");

		if (cardnumberStr != null) {
			// As in getTrackInfoTLV every F is removed, and an all-F value leaves an empty number,
			// which is rejected.
			this.m_cardNumber = cardnumberStr.replaceAll("F", "");
			if (this.m_cardNumber == null || "".equals(this.m_cardNumber)) {
				m_swiperControllerListener.onError(AF_ERRORCODE_READ_CARDNUMBER);
				return null;
			}
			infoMap.put(AF_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
		}

		cardnumberStr = tmpMap.get("5F34");

		// A missing or empty sequence number or expiry is sent as "00" instead of failing.
		if (cardnumberStr != null && !"".equals(cardnumberStr)) {
			infoMap.put(AF_RETURN_MAP_KEY_CRDSQN, cardnumberStr);
		} else {
			infoMap.put(AF_RETURN_MAP_KEY_CRDSQN, "00");
		}

		cardnumberStr = tmpMap.get("5F24");

		if (cardnumberStr != null && !"".equals(cardnumberStr)) {
			infoMap.put(AF_RETURN_MAP_KEY_EXPIRED, cardnumberStr);
		} else {
			infoMap.put(AF_RETURN_MAP_KEY_EXPIRED, "00");
		}
		
		
		// Tag "706179" is read only to decide, for outcome "09", whether a contactless card
		// becomes PAY_CARD.
		String appFlag = tmpMap.get("706179");
		String result = tmpMap.get("DF75");
		String region55_Str = null;
		// Outcomes are "09" (go online, raw hex field 55, PIN needed), "03" (field 55 decoded to
		// characters, no PIN), "02" refused and "05" unsupported service; any other value is a
		// card exception. With no DF75 the map is returned without ICDATA or NEEDPIN.
		if(result != null){
			if ("09".equals(result)) {//开始下一步交易
				region55_Str = tmpMap.get("55");
				AFCharUtils.showLogD(TAG, "region_55_Str::" +region55_Str);
				infoMap.put(AF_RETURN_MAP_KEY_ICDATA, region55_Str);
				infoMap.put(AF_RETURN_MAP_KEY_NEEDPIN, "01");
				// The change to PAY_CARD is later passed to the device as an ordinal by both
				// getPinBlock variants.
				if (appFlag != null && appFlag.equals("1") && m_cardType==AFCardType.RF_CARD) {
					m_cardType = AFCardType.PAY_CARD;
				}
			}else if("03".equals(result)){
				region55_Str = tmpMap.get("55");
				AFCharUtils.showLogD(TAG, "region_55_Str::" +region55_Str);
				// Unlike the "09" branch, field 55 is turned from hex into characters here.
				infoMap.put(AF_RETURN_MAP_KEY_ICDATA, new String(AFCharUtils.ByteToCharArray(
						AFCharUtils.hexString2ByteArray(region55_Str))));
				infoMap.put(AF_RETURN_MAP_KEY_NEEDPIN, "00");
			}else if("02".equals(result)){//交易拒绝
				m_swiperControllerListener.onError(AF_ERRORCODE_TRANS_REFUSE);
				return null;
			}else if ("05".equals(result)){//不支持的服务码
				m_swiperControllerListener.onError(AF_ERRORCODE_TRANS_SERVICE_NOTALLOW);
				return null;
			}else{
				m_swiperControllerListener.onError(AF_ERRORCODE_TRANS_EXCEPTION);
				return null;
			}
		}
		// The caller adds ICCARDFLAG "01" before passing this map to onReturnCardInfo.
		return infoMap;
	}

	/**
	 * Posts 1065, which runs the manager's full cancelTrade on a worker thread; nothing in this
	 * class calls this method.
	 */
	private void cancleTrade(){
		mHandler.sendEmptyMessage(1065);
	}
	
	/**
	 * Posts 1066, which runs cancelTradeOnlySend on a worker thread; cancleSwipe uses this path
	 * while a device call is blocking.
	 */
	private void cancleTrade_onlySend(){
		mHandler.sendEmptyMessage(1066);
	}

	/**
	 * 将list转换为《String，String》类型的map，schemeNo=0表示二进制数据，schemeNo=1表示字符，schemeNo=2表示16进制
	 * 
	 * @return
	 */
	private Map<String, String> list2Map(ArrayList<TlvEntry> listTmp, int schemeNo) {
		if (listTmp == null) {
			return null;
		}
		// Later entries with the same tag replace earlier ones, since values are stored with
		// HashMap.put.
		Map<String, String> tmpMap = new HashMap<String, String>();
		int count = listTmp.size();
		for (int index = 0; index < count; index++) {
			TlvEntry one = listTmp.get(index);
			int t1 = one.getTagLength();
			char t2 = one.getTag1();
			char t3 = one.getTag2();
			int len = one.getLength();
			String resultStr = null;
			// Scheme 0 builds a String from the decoded bytes, scheme 1 converts each byte to a
			// char through AFCharUtils, and any other scheme keeps the hex value unchanged.
			if (schemeNo == 0) {
				resultStr = new String(AFCharUtils.hexString2ByteArray(one
						.getValue()));
			} else if (schemeNo == 1) {
				resultStr = new String(AFCharUtils.ByteToCharArray(AFCharUtils
						.hexString2ByteArray(one.getValue())));
			} else {
				resultStr = one.getValue();
			}

			String Tleng1 = Integer.toHexString(t2);
			String Tleng2 = Integer.toHexString(t3);
			String leng = Integer.toString(len);
			AFCharUtils.showLogD(TAG, "tLen::" + t1 + ">>>T::"
					+ Tleng1 + ">>>T2::"
					+ Tleng2 + ">>>L::" + leng
					+ ">>>V::" + resultStr);
			// The key is the tag rendered as hex: one-byte tags use only the first tag character
			// and two-byte tags use both, so a two-byte tag DF75 comes out as "DF75". Tags of any
			// other length are left out.
			if (t1 == 1) {// 一字节标签
				tmpMap.put(AFCharUtils.showResult16Str(AFCharUtils
						.StringToByteArray(t2 + "")), resultStr);
			} else if (t1 == 2) {
				tmpMap.put(AFCharUtils
						.showResult16Str(AFCharUtils
								.StringToByteArray(t2 + "" + t3 + "")), resultStr);
			}
		}
		// Returns an empty map for an empty list, and null only when the list itself is null.
		return tmpMap;
	}

}
