/*
 * Wraps a card reader that is driven through static Controler calls in a command-style API. Each
 * public method issues one or a few reader operations, packs the replies into a CommandReturn, and
 * reports progress, results and failures through the CommunicationListener. Card reads take one of
 * two paths. The usual path is a single ReadCard call. When posinforet.posVer starts with the
 * prefix tested in isMP60NDevice, the read is a reset, an OpenCardReader retry loop, StartEmv, and
 * then separate EMV data fetches. The instance keeps the last card number, expiry and reader
 * random between calls, so later calls depend on an earlier read.
 */
package com.mf.mpos.ryx;

import static com.mf.mpos.pub.EmvTagDef.*;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.POSKEYTYPE;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.param.ReadCardParam.onStepListener;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.GetTusnInfoResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadCardResult.Tag;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommandController {
	/**
	 * Log tag used for every Log call in this class.
	 */
	private final static String TAG = "CommandController";
	/**
	 * Stored by the constructor and not read by any code shown here.
	 */
	protected Context ctx;
	/**
	 * Receives every callback from this class, so it must not be null before any device method
	 * runs; setCommunicationListener can replace it at any time.
	 */
	protected CommunicationListener listener;

	/**
	 * Source of the KSN (sn followed by padid) and of the PSAM number, read from the reader by
	 * isDevicePresent, which must run before get_Ksn or any card read that fills Return_PSAMNo.
	 */
	protected GetCSwiperKsnResult ksnret = null;
	/**
	 * Device information, read by isDevicePresent, that decides the card-read path in
	 * isMP60NDevice and feeds getDeviceKSNInfo; while it is null, the single-ReadCard path is used.
	 */
	protected ReadPosInfoResult posinforet = null;

	/**
	 * Card number from the most recent successful read, passed to GetTusnInfo by
	 * getDeviceIdentifyInfo; it is null until a read succeeds.
	 */
	private String lastpan;
	/**
	 * Expiry from the most recent single-ReadCard read; the other read path does not update it.
	 */
	private String lastexpData;
	/**
	 * Random bytes from the last read that carried randomdata; its first 4 bytes fill the tail of
	 * the PIN block.
	 */
	private byte[] lastrandom;

	public CommandController(Context c, CommunicationListener listener) {
		this.ctx = c;
		this.listener = listener;
	}

	public void setCommunicationListener(CommunicationListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports presence both ways: the listener hears OnDevicePresent or onDeviceUnPresent before
	 * the same answer is returned.
	 */
	public boolean isDevicePresent() {
		if (Controler.posConnected()) {
			ksnret = Controler.GetCSwiperKsn();
			posinforet = Controler.ReadPosInfo();
			listener.OnDevicePresent();
			return true;
		} else {
			listener.onDeviceUnPresent();
			return false;
		}
	}

	public void ReleaseDevice() {
		Controler.Destory();
	}

	/**
	 * Builds the KSN by joining ksnret.sn and ksnret.padid, with no separator.
	 */
	String get_Ksn() {
		return ksnret.sn + ksnret.padid;
	}
	
	/**
	 * Returns the same string it hands to OnGetKsn.
	 */
	public String Get_Ksn() {
		String ksn = get_Ksn();
		listener.OnGetKsn(ksn);
		return ksn;
	}

	public CommandReturn Get_PsamRandom(int bEncrypt) {
		return null;
	}

	public CommandReturn UpdateTerminalParameters(int bEncrypt, int len,
			String data) {
		return null;
	}

	/**
	 * Only vbData is sent to CalMac, always with the X99 algorithm; bEncrypt, bMAC and vbRandom
	 * are only logged.
	 */
	public CommandReturn Get_MAC(int bEncrypt, int bMAC, byte[] vbRandom,
			byte[] vbData) {

		Log.d(TAG, "macMode:" + bEncrypt);
		Log.d(TAG, "keyindex:" + bMAC);
		Log.d(TAG, "Random:" + Misc.hex2asc(vbRandom));
		Log.d(TAG, "data:" + Misc.hex2asc(vbData));

		CommandReturn cr = new CommandReturn();
		CalMacResult result = Controler.CalMac(
				CommEnum.MACALG.ENCRYPTION_MAC_X99, vbData, vbData.length);

		// Holds 8 MAC bytes followed by 8 random bytes, in that order.
		byte[] macvalue = new byte[16];
		Misc.memcpy(macvalue, result.macvalue, 8);
		Misc.memcpy(macvalue, 8, result.macrandom, 0, 8);
		// The 16 bytes become hex text, so Return_PSAMMAC carries the bytes of that text rather
		// than the raw 16 bytes.
		String macvaluestr = Misc.hex2asc(macvalue);

		cr.Return_PSAMRandom = result.macrandom;
		cr.Return_PSAMMAC = macvaluestr.getBytes();

		return cr;
	}

	/**
	 * Passes the issuer response to EmvDealOnlineRsp. Only the exact string "00" counts as
	 * approval; any other value, such as "05", is sent as false.
	 */
	public CommandReturn secondIssuance(String strIssuerPara,
			String strIcCardData) {
		CommandReturn cr = new CommandReturn();
		// strIcCardData must not be null; its hex text is turned into bytes, and the resulting
		// byte count is passed along with the data.
		byte[] data = Misc.asc2hex(strIcCardData, strIcCardData.length(), 0);
		cr.bReturn = Controler.EmvDealOnlineRsp(
				strIssuerPara.equals("00") ? true : false, data, data.length)
				.authResult.toByte();
		// bReturn holds the auth result byte, and the other fields are left at their defaults.
		return cr;
	}

	/**
	 * Reads a card for a sale, collects PIN and card data, and reports them through OnReadCard.
	 * Devices that match isMP60NDevice are handed to readCardMP60N before any ReadCardParam is
	 * built.
	 */
	public CommandReturn statEmvSwiper(int wMode, int bPinKeyIndex,
			int bDesKeyIndex, int bMacKeyIndex, int wSwipeAttr, byte[] strRandom,
			String strMoney, byte[] vsATMAID, int wTimeout,
			Transactioninfo transactioninfo) {
	
		Log.d(TAG, "mode:" + wMode);
		Log.d(TAG, "PINkeyindex:" + bPinKeyIndex);
		Log.d(TAG, "DESkeyindex:" + bDesKeyIndex);
		Log.d(TAG, "MACkeyindexint:" + bMacKeyIndex);
		Log.d(TAG, "ctrlmode:" + wSwipeAttr);
		Log.d(TAG, "random:" + Misc.hex2asc(strRandom));
		Log.d(TAG, "money:" + strMoney);
		Log.d(TAG, "appenddata:" + Misc.hex2asc(vsATMAID));
		Log.d(TAG, "time:" + wTimeout);

		if (isMP60NDevice()) {
			return readCardMP60N(wMode, bPinKeyIndex, bDesKeyIndex, bMacKeyIndex,
					wSwipeAttr, strRandom, strMoney, vsATMAID, wTimeout,
					transactioninfo);
		}

		CommandReturn cr = new CommandReturn();
		ReadCardParam param = new ReadCardParam();
		// Forwards reader progress: step 1 means waiting for a card and step 2 means a chip card
		// was inserted; other step values are ignored.
		param.setOnSteplistener(new onStepListener() {

			@Override
			public void onStep(byte stepflag) {
				switch (stepflag) {
				case 0x01:
					listener.OnWaitingcard();
					break;
				case 0x02:
					listener.OnIcinsert();
					break;
				}
			}
		});
		// 基本输入参数
		long amnt = Long.parseLong(strMoney);
		// strMoney must be whole digits, or Long.parseLong throws before the reader is contacted.
		param.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
		// The timeout arrives in milliseconds and is sent in seconds, cast to a byte: 30000 gives
		// 30, while values above 127000 wrap to negative.
		param.setCardTimeout((byte) (wTimeout / 1000));
		param.setAmount(amnt);
		param.setLsh(Misc.hex2asc(strRandom));

		Log.w(TAG, "statEmvSwiper: PINkeyindex=" + bPinKeyIndex);
		// PIN entry is turned off inside ReadCard; the PIN is collected later with a separate
		// InputPin call.
		param.setPinInput((byte) 0);

		// EMV输入参数
		List<String> tagslist = new ArrayList<String>();

		// These 21 EMV tags are requested so that the chip data returned under icData contains
		// them; readCardMP60N requests the same list.
		tagslist.add(EMV_TAG_9F26_IC_AC);
		tagslist.add(EMV_TAG_9F27_IC_CID);
		tagslist.add(EMV_TAG_9F10_IC_ISSAPPDATA);
		tagslist.add(EMV_TAG_9F37_TM_UNPNUM);

		tagslist.add(EMV_TAG_9F36_IC_ATC);
		tagslist.add(EMV_TAG_95_TM_TVR);
		tagslist.add(EMV_TAG_9A_TM_TRANSDATE);
		tagslist.add(EMV_TAG_9C_TM_TRANSTYPE);

		tagslist.add(EMV_TAG_9F02_TM_AUTHAMNTN);
		tagslist.add(EMV_TAG_5F2A_TM_CURCODE);
		tagslist.add(EMV_TAG_82_IC_AIP);
		tagslist.add(EMV_TAG_9F1A_TM_CNTRYCODE);

		tagslist.add(EMV_TAG_9F03_TM_OTHERAMNTN);
		tagslist.add(EMV_TAG_9F33_TM_CAP);
		tagslist.add(EMV_TAG_9F34_TM_CVMRESULT);
		tagslist.add(EMV_TAG_9F35_TM_TERMTYPE);

		tagslist.add(EMV_TAG_9F1E_TM_IFDSN);
		tagslist.add(EMV_TAG_84_IC_DFNAME);
		tagslist.add(EMV_TAG_9F09_TM_APPVERNO);

		tagslist.add(EMV_TAG_9F63_TM_BIN);
		tagslist.add(EMV_TAG_9F41_TM_TRSEQCNTR);

		param.setTags(tagslist);

		ReadCardResult result = Controler.ReadCard(param);
		
		
		Log.d(TAG, "ReadCardResult:" + result.commResult);
		if (result.commResult == COMMRET.NOERROR) {
			// Maps the reader's card type to the caller's codes: 1 becomes 0, 2 becomes 1, and 3
			// stays 3. Types 0, 5 and 6 trigger a cancel, timeout or error callback, and any other
			// type is set to -1 with an error.
			switch (result.cardType) {
			case 0:
				listener.onCancleStatEmvSwiper();
				break;
			case 1:
				cr.CardType = 0;
				break;
			case 2:
				cr.CardType = 1;
				break;

			case 3:
				cr.CardType = 3;
				break;
			case 5:
				listener.OnTimeout();
				break;
			case 6:
				listener.onError(0, "读卡错误");
				break;
			default:
				cr.CardType = -1;
				listener.onError(1, "读卡错误2");
				break;
			}

			// Only a successful read fills the result; after a cancel, timeout or error case,
			// isSucc decides whether anything more runs.
			if (result.isSucc()) {
				cr.EmvDataInfo = result.GetBytes(Tag.icData.toByte());
				cr.cardexpiryDate = result.GetBytes(Tag.expData.toByte());
				cr.CardSerial = result.GetBytes(Tag.pansn.toByte());
				cr.Return_CardNo = result.GetBytes(Tag.pan.toByte());
				cr.Return_Track2 = result.GetBytes(Tag.track2.toByte());
				cr.Return_Track3 = result.GetBytes(Tag.track3.toByte());

				// Saving the random here is required before the PIN step, which copies from
				// lastrandom. If randomdata is null, lastrandom keeps the value from an earlier
				// read, or stays null.
				if (result.randomdata != null) {
					cr.Return_PSAMRandom = Misc.asc2hex(result.randomdata,
							result.randomdata.length(), 0);
					lastrandom = cr.Return_PSAMRandom;
				}
				cr.Return_PSAMMAC = result.GetBytes(Tag.mac.toByte());
				cr.Return_PSAMNo = ksnret.padid.getBytes();

				// No PIN is asked for when the card type is 3 and bPinKeyIndex is 1; in every
				// other case InputPin runs.
				if ((result.cardType == 3) && (bPinKeyIndex == 0x01)) {
					cr.Return_PSAMPIN = null;
				} else {
					// The block starts as all-F text turned into bytes, so an entered PIN
					// overwrites bytes 0–7 with the PIN block and bytes 8–11 with the first 4
					// random bytes.
					cr.Return_PSAMPIN = Misc.asc2hex("FFFFFFFFFFFFFFFFFFFFFFFF",
							24, 0);
					InputPinResult rpin = Controler.InputPin(
							(byte) 12, (byte) 0x3C, result.pan);
					// If the user cancels at the PIN pad, the result is returned without the KSN
					// and without OnReadCard.
					if (rpin.keyType == POSKEYTYPE.CANCEL) {
						listener.onCancleStatEmvSwiper();
						return cr;
					} else {
						// A zero-length PIN (just confirmed) sends a null PIN block instead of the
						// F-filled buffer.
						if (rpin.pwdLen > 0) {
							Misc.memcpy(cr.Return_PSAMPIN, 0, rpin.pinBlock, 0,
									8);
							Misc.memcpy(cr.Return_PSAMPIN, 8, lastrandom, 0, 4);
							Log.d(TAG, "Return_PSAMPIN length:"
									+ cr.Return_PSAMPIN.length);
						} else {
							cr.Return_PSAMPIN = null;
							Log.w(TAG, "Return_PSAMPIN  = null");
						}
					}
				}
				cr.Return_Ksn = get_Ksn();

				// Stores the card data for later getDeviceIdentifyInfo calls.
				lastpan = result.pan;
				lastexpData = result.expData;
				listener.OnReadCard(cr);

			}

		} else {
			// Error codes are the negated ordinal of the COMMRET constant, so a constant with
			// ordinal 3 is reported as -3.
			listener.onError(result.commResult.ordinal() * (-1),
					result.commResult.toDisplayName());
		}
		return cr;
	}

	/**
	 * Builds the ksn, factor and cipher entries. lastpan is passed to GetTusnInfo, so the result
	 * depends on the last card read, and lastpan is null if no read has succeeded yet.
	 */
	public HashMap<String, String> getDeviceIdentifyInfo() {
		Log.d(TAG, "getDeviceIdentifyInfo lastpan length:"
				+ (lastpan == null ? 0 : lastpan.length()));
		HashMap<String, String> infoRet = new HashMap<String, String>();
		infoRet.put("ksn", get_Ksn());

		GetTusnInfoResult result = Controler.GetTusnInfo(lastpan);
		// 因子和密文从GetTusnInfo 获取

		infoRet.put("factor", result.random);
		// Both values come straight from the GetTusnInfo result, with no further processing.
		infoRet.put("cipher", result.sndata);

		String de_iden_debug = "";
		de_iden_debug += "ksn:" + infoRet.get("ksn");
		de_iden_debug += "factor:" + infoRet.get("factor");
		de_iden_debug += "cipher:" + infoRet.get("cipher");
		Log.d(TAG, "getDeviceIdentifyInfo:" + de_iden_debug);
		return infoRet;
	}

	/**
	 * Returns an empty map while posinforet is null; the log line then shows null for each key.
	 */
	public HashMap<String, String> getDeviceKSNInfo() {
		HashMap<String, String> infoRet = new HashMap<String, String>();
		StringBuffer posdesc = new StringBuffer();

		if (posinforet != null) {
			infoRet.put("ksn", get_Ksn());
			// posVer must have at least 4 characters, or substring throws; deviceType and
			// deviceModel both receive the same first 4 characters.
			infoRet.put("deviceType", posinforet.posVer.substring(0, 4));
			infoRet.put("deviceModel", posinforet.posVer.substring(0, 4));
			infoRet.put("company", "Morefun");
			infoRet.put("softversion", posinforet.posVer);
		}

		posdesc.append("ksn:" + infoRet.get("ksn"));
		posdesc.append("deviceType:" + infoRet.get("deviceType"));
		posdesc.append("deviceModel:" + infoRet.get("deviceModel"));
		posdesc.append("company:" + infoRet.get("company"));
		posdesc.append("softversion:" + infoRet.get("softversion"));

		Log.d(TAG, "getDeviceKSNInfo:" + posdesc.toString());
		return infoRet;
	}

	/**
	 * Reads only the card number and expiry on the isMP60NDevice path, by running a forced-online
	 * sale with amount 1 and tradeNo "000000".
	 */
	public CommandReturn MF60NGetCardNo() {
		Log.d(TAG, "MF60NGetCardNo");
		OpenCardReaderResult result;
		StartEmvResult emvResult = null;
		CommandReturn cr = new CommandReturn();
		String tradeNo = "000000";
		// Resets the reader before each open, so no state from an earlier transaction carries into
		// this read.
		Controler.ResetPos();
		// Retries the open while the link is fine but the card type is CHECKERR, and sends
		// OnWaitingcard again on each try.
		do {
			listener.OnWaitingcard();
			result = Controler.OpenCardReader("", 1, 30, OPENCARDTYPE.RFID, "",
					tradeNo);
		} while (result.commResult.equals(COMMRET.NOERROR)
				&& result.cardType.equals(SWIPECARDTYPE.CHECKERR));
		Log.d(TAG, "MF60NGetCardNo result:" + result.commResult);
		Log.d(TAG, "MF60NGetCardNo cardType:" + result.cardType);
		// If the link is fine but the card type is not RFID, control falls to the final return
		// with no callback.
		if (result.commResult.equals(COMMRET.NOERROR)) {
			if (result.cardType.equals(SWIPECARDTYPE.RFID)) {
				Log.d(TAG, "MF60NGetCardNo StartEmv");
				emvResult = Controler.StartEmv(1, 0, TRANSTYPE.FUNC_SALE,
						ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL, FORCEONLINE.YES);
				Log.d(TAG, "MF60NGetCardNo StartEmv commResult:"
						+ emvResult.commResult);
				Log.d(TAG, "MF60NGetCardNo StartEmv execResult:"
						+ emvResult.execResult);
				if (emvResult.commResult.equals(COMMRET.NOERROR)) {
					// SUCC, ONLINE and ACCEPT all count as a readable card; if GetEmvICData then
					// fails, error -1 is reported with the display name of its result.
					if (emvResult.execResult.equals(STARTEMVRESULT.SUCC)
							|| emvResult.execResult.equals(STARTEMVRESULT.ONLINE)
							|| emvResult.execResult.equals(STARTEMVRESULT.ACCEPT)) {
						
						GetEmvICDataResult icdataresult = Controler
								.GetEmvICData();
						if (icdataresult.commResult == COMMRET.NOERROR) {
							cr.CardType = 3;
							cr.cardexpiryDate = Misc.hex2asc(
									icdataresult.APPEXPIREDATE_5F24).getBytes();
							// Every F is removed from the hex text of tag 5A, which removes
							// padding: "1234567890123456789F" becomes 19 digits.
							cr.Return_CardNo = Misc
									.hex2asc(icdataresult.PAN_5A).replace("F", "")
									.getBytes();
							Log.d(TAG, "MF60NGetCardNo commandReturn.cardexpiryDate length:"
											+ cr.cardexpiryDate.length);
							Log.d(TAG, "MF60NGetCardNo commandReturn.Return_CardNo length:"
											+ cr.Return_CardNo.length);
							listener.OnGetCardNoExpiryDate(new String(cr.Return_CardNo),
									new String(cr.cardexpiryDate));
							return cr;
						} else {
							Log.d(TAG, "onError" + icdataresult.commResult.toDisplayName());
							listener.onError(-1, icdataresult.commResult.toDisplayName());
							return cr;
						}
					}
					// REJECT and FAIL both give error -1 with the same message; FALLBACK gets its
					// own message below.
					if (emvResult.execResult.equals(STARTEMVRESULT.REJECT)
							|| emvResult.execResult.equals(STARTEMVRESULT.FAIL)) {
						Log.d(TAG, "CommEnum.STARTEMVRESULT.REJECT");
						listener.onError(-1, "读卡失败");
						return cr;
					}
					if (emvResult.execResult.equals(STARTEMVRESULT.FALLBACK)) {
						Log.d(TAG, "CommEnum.STARTEMVRESULT.FALLBACK");
						listener.onError(-1, "IC卡降级操作");
						return cr;
					}
				} else if (emvResult.commResult.equals(COMMRET.TIMEOUT)) {
					Log.d(TAG, "CommEnum.COMMRET.TIMEOUT");
					listener.OnTimeout();
					return cr;
				} else if (emvResult.commResult.equals(COMMRET.CONNDISCONNECT)) {
					Log.d(TAG, "CommEnum.COMMRET.CONNDISCONNECT");
					listener.onDeviceUnPresent();
					return cr;
				} else {
					Log.d(TAG, "onError" + emvResult.commResult.toDisplayName());
					listener.onError(-1, emvResult.commResult.toDisplayName());
					return cr;
				}
			}
		} else if (result.commResult.equals(COMMRET.TIMEOUT)) {
			// Errors from opening the reader are handled like StartEmv errors: timeout,
			// disconnect, or -1 with the display name.
			listener.OnTimeout();
			return cr;
		} else if (result.commResult.equals(COMMRET.CONNDISCONNECT)) {
			Log.d(TAG, "CommEnum.COMMRET.CONNDISCONNECT");
			listener.onDeviceUnPresent();
			return cr;
		} else {
			Log.d(TAG, "onError" + result.commResult.toDisplayName());
			listener.onError(-1, result.commResult.toDisplayName());
			return cr;
		}
		// Reached only when no branch returned, so the CommandReturn is empty and no listener call
		// has been made.
		return cr;
	}

	/**
	 * Reads the card number and expiry with a balance-type ReadCard, using a 60-second timeout,
	 * amount 0, no PIN, and the hex text of three zero bytes as Lsh.
	 */
	public CommandReturn GetCardNo() {
		if (isMP60NDevice()) {
			return MF60NGetCardNo();
		}
		CommandReturn cr = new CommandReturn();
		ReadCardParam param = new ReadCardParam();
		param.setTransType(CommEnum.TRANSTYPE.FUNC_BALANCE);
		param.setTransName("获取卡号");
		param.setCardTimeout((byte) 60);
		param.setAmount(0);
		param.setPinInput((byte) 00);
		param.setLsh(Misc.hex2asc(new byte[3]));

		ReadCardResult result = Controler.ReadCard(param);

		if (result.commResult == COMMRET.NOERROR) {
			// Uses the same card-type mapping as statEmvSwiper, but the cancel key also sets -1 and
			// an unknown type here only sets -1, with no error callback.
			switch (result.cardType) {
			case 0:
				cr.CardType = -1;
				listener.onCancleStatEmvSwiper();
				return cr;
			case 1:
				cr.CardType = 0;
				break;
			case 2:
				cr.CardType = 1;
				break;
			case 3:
				cr.CardType = 3;
				break;
			case 5:
				listener.OnTimeout();
				return cr;
			case 6:
				listener.onError(0, "读卡错误");
				return cr;
			default:
				cr.CardType = -1;
				break;
			}

			cr.cardexpiryDate = result.GetBytes(Tag.expData.toByte());
			cr.Return_CardNo = result.GetBytes(Tag.pan.toByte());
			// Runs for every NOERROR result but the cancel, timeout and error cases above, using
			// result.pan and result.expData as they are.
			listener.OnGetCardNoExpiryDate(result.pan, result.expData);
		} else {
			listener.onError(result.commResult.ordinal() * (-1),
					result.commResult.toDisplayName());
		}
		
		return cr;
	}

	/**
	 * Runs the full sale read for devices that match isMP60NDevice: reset, open the contactless
	 * reader, run StartEmv, then fetch the tag list and IC data separately.
	 */
	private CommandReturn readCardMP60N(int wMode, int bPinKeyIndex,
			int bDesKeyIndex, int bMacKeyIndex, int wSwipeAttr,
			byte[] strRandom, String strMoney, byte[] vsATMAID, int wTimeout,
			Transactioninfo transactioninfo) {
		Log.d(TAG, "readCardMP60N");
		OpenCardReaderResult result;
		StartEmvResult emvResult = null;
		GetEmvDataResult emvData = null;
		CommandReturn cr = new CommandReturn();
		// Same rule as statEmvSwiper: strMoney must parse as a long. The other amount is always 0.
		long money = Long.parseLong(strMoney);
		long otherMoney = 0;

		Controler.ResetPos();
		// Unlike MF60NGetCardNo, the open uses the real amount, the caller's timeout (milliseconds,
		// sent in seconds), and the hex text of strRandom.
		do {
			listener.OnWaitingcard();
			result = Controler.OpenCardReader("", money, wTimeout / 1000,
					OPENCARDTYPE.RFID, "", Misc.hex2asc(strRandom));
		} while (result.commResult.equals(COMMRET.NOERROR)
				&& result.cardType.equals(SWIPECARDTYPE.CHECKERR));
		Log.d(TAG, "OpenCardReader result:" + result.commResult);
		Log.d(TAG, "OpenCardReader cardType:" + result.cardType);
		if (result.commResult.equals(COMMRET.NOERROR)) {
			if (result.cardType.equals(SWIPECARDTYPE.RFID)) {
				// Set before StartEmv, so even a failed EMV run returns card type 3.
				cr.CardType = 3;
				Log.d(TAG, "OpenCardReader StartEmv");
				emvResult = Controler.StartEmv(money, otherMoney, TRANSTYPE.FUNC_SALE,
						ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL, FORCEONLINE.YES);
				Log.d(TAG, "OpenCardReader StartEmv commResult:"
						+ emvResult.commResult);
				Log.d(TAG, "OpenCardReader StartEmv execResult:"
						+ emvResult.execResult);
				if (emvResult.commResult.equals(COMMRET.NOERROR)) {
					if (emvResult.execResult.equals(STARTEMVRESULT.SUCC)
							|| emvResult.execResult.equals(STARTEMVRESULT.ONLINE)
							|| emvResult.execResult.equals(STARTEMVRESULT.ACCEPT)) {

						List<String> tagslist = new ArrayList<String>();
						tagslist.add(EMV_TAG_9F26_IC_AC);
						tagslist.add(EMV_TAG_9F27_IC_CID);
						tagslist.add(EMV_TAG_9F10_IC_ISSAPPDATA);
						tagslist.add(EMV_TAG_9F37_TM_UNPNUM);

						tagslist.add(EMV_TAG_9F36_IC_ATC);
						tagslist.add(EMV_TAG_95_TM_TVR);
						tagslist.add(EMV_TAG_9A_TM_TRANSDATE);
						tagslist.add(EMV_TAG_9C_TM_TRANSTYPE);

						tagslist.add(EMV_TAG_9F02_TM_AUTHAMNTN);
						tagslist.add(EMV_TAG_5F2A_TM_CURCODE);
						tagslist.add(EMV_TAG_82_IC_AIP);
						tagslist.add(EMV_TAG_9F1A_TM_CNTRYCODE);

						tagslist.add(EMV_TAG_9F03_TM_OTHERAMNTN);
						tagslist.add(EMV_TAG_9F33_TM_CAP);
						tagslist.add(EMV_TAG_9F34_TM_CVMRESULT);
						tagslist.add(EMV_TAG_9F35_TM_TERMTYPE);

						tagslist.add(EMV_TAG_9F1E_TM_IFDSN);
						tagslist.add(EMV_TAG_84_IC_DFNAME);
						tagslist.add(EMV_TAG_9F09_TM_APPVERNO);

						tagslist.add(EMV_TAG_9F63_TM_BIN);
						tagslist.add(EMV_TAG_9F41_TM_TRSEQCNTR);
						Log.d(TAG, "OpenCardReader GetEmvData");
						// Fetches the 21 tags as one TLV block; a failure here, or then in
						// GetEmvICData, is reported as error -1.
						emvData = Controler.GetEmvData(tagslist, false);
						Log.d(TAG, "OpenCardReader getdata result:" + emvData.commResult);
						if (emvData.commResult.equals(COMMRET.NOERROR)) {
							GetEmvICDataResult icdataresult = Controler.GetEmvICData();
							if (icdataresult.commResult == COMMRET.NOERROR) {
								cr.EmvDataInfo = emvData.tlvData;
								cr.cardexpiryDate = Misc.hex2asc(icdataresult.APPEXPIREDATE_5F24).getBytes();
								cr.CardSerial = icdataresult.PANSN_5F34;
								cr.Return_CardNo = Misc.hex2asc(icdataresult.PAN_5A).replace("F", "").getBytes();
								cr.Return_Track2 = icdataresult.TRACK2EQUDATA_57;
								// The device random arrives as text and is turned back into bytes;
								// only lastpan is updated on this path, not lastexpData or
								// lastrandom.
								cr.Return_PSAMRandom = Misc.asc2hex(new String(icdataresult.random));
								cr.Return_PSAMNo = ksnret.padid.getBytes();
								cr.Return_Ksn = get_Ksn();
								Log.d(TAG,"OnReadCard commandReturn.EmvDataInfo length:"
										+ (emvData.tlvData == null ? 0 : emvData.tlvData.length));
								Log.d(TAG,"OnReadCard commandReturn.cardexpiryDate length:"+ cr.cardexpiryDate.length);
								Log.d(TAG,"OnReadCard commandReturn.CardSerial length:"
										+ (cr.CardSerial == null ? 0 : cr.CardSerial.length));

								Log.d(TAG,"OnReadCard commandReturn.Return_CardNo length:"+ cr.Return_CardNo.length);
								Log.d(TAG,"OnReadCard commandReturn.Return_Track2 length:"
										+ (cr.Return_Track2 == null ? 0 : cr.Return_Track2.length));

								Log.d(TAG,"OnReadCard commandReturn.Return_PSAMRandom:"+ Misc.hex2asc(cr.Return_PSAMRandom));
								Log.d(TAG, "OnReadCard commandReturn.Return_PSAMNo:"+ Misc.hex2asc(cr.Return_PSAMNo));
								Log.d(TAG, "OnReadCard commandReturn.Return_Ksn:"+ cr.Return_Ksn);

								// Rebuilt from the F-stripped card number, so
								// getDeviceIdentifyInfo sees only digits.
								lastpan = new String(cr.Return_CardNo);
								listener.OnReadCard(cr);
							} else {
								Log.d(TAG, "onError" + icdataresult.commResult.toDisplayName());
								listener.onError(-1, icdataresult.commResult.toDisplayName());
								return cr;
							}
						} else {
							Log.d(TAG, "onError" + emvData.commResult.toDisplayName());
							listener.onError(-1, emvData.commResult.toDisplayName());
							return cr;
						}
					} 
					// After a successful OnReadCard these checks do not match the exec result, so
					// control reaches the final return.
					if (emvResult.execResult.equals(STARTEMVRESULT.REJECT)
							|| emvResult.execResult.equals(STARTEMVRESULT.FAIL)) {
						Log.d(TAG, "CommEnum.STARTEMVRESULT.REJECT");
						listener.onError(-1, "读卡失败");
						return cr;
					}
					if (emvResult.execResult.equals(STARTEMVRESULT.FALLBACK)) {
						Log.d(TAG, "CommEnum.STARTEMVRESULT.FALLBACK");
						listener.onError(-1, "IC卡降级操作");
						return cr;
					}

				} else if (emvResult.commResult.equals(COMMRET.TIMEOUT)) {
					Log.d(TAG, "CommEnum.COMMRET.TIMEOUT");
					listener.OnTimeout();
					return cr;
				} else if (emvResult.commResult.equals(COMMRET.CONNDISCONNECT)) {
					Log.d(TAG, "CommEnum.COMMRET.CONNDISCONNECT");
					listener.onDeviceUnPresent();
					return cr;
				} else {
					Log.d(TAG, "onError" + emvResult.commResult.toDisplayName());
					listener.onError(-1, emvResult.commResult.toDisplayName());
					return cr;
				}
			}
		} else if (result.commResult.equals(COMMRET.TIMEOUT)) {
			listener.OnTimeout();
			return cr;
		} else if (result.commResult.equals(COMMRET.CONNDISCONNECT)) {
			Log.d(TAG, "CommEnum.COMMRET.CONNDISCONNECT");
			listener.onDeviceUnPresent();
			return cr;
		} else {
			Log.d(TAG, "onError" + result.commResult.toDisplayName());
			listener.onError(-1, result.commResult.toDisplayName());
			return cr;
		}

		// Also reached when the card type is not RFID; then no callback is made.
		return cr;
	}

	/**
	 * Picks the read path used by statEmvSwiper and GetCardNo. It returns true only when
	 * posinforet is set and posVer starts with the prefix tested here.
	 */
	private boolean isMP60NDevice() {
		if (posinforet != null
				&& posinforet.posVer.startsWith("M60F")) {
			Log.d(TAG, "isMP60NDevice:true");
			return true;
		} else {
			Log.d(TAG, "isMP60NDevice:false");
			return false;
		}
	}
}
