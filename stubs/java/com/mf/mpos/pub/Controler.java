// Stand-in for MoreFun's SDK core, com.mf.mpos.pub.Controler (outside code; no MoreFun frame is
// known). It works a MoreFun fake reader (fake.reader.MfReader) at this API: connectPos links to
// the one at that MAC in the Bluetooth surroundings (fake.bluetooth.BluetoothRange, on the host's
// class path), and each call asks the linked reader, or gives CONNDISCONNECT (or empty fields) with
// no link. Calls block as the SDK's do: ReadCard, OpenCardReader and InputPin wait for the card,
// the PIN, the cancel key or the timeout (seconds), and CancelComm ends the wait. Init is not needed.
package com.mf.mpos.pub;

import android.content.Context;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.GetTusnInfoResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;

import fake.reader.Card;
import fake.reader.FakeReader;
import fake.reader.MfReader;
import fake.reader.MfReader.Outcome;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Controler {
    private static volatile MfReader link;
    private static volatile String linkMac;

    public static void Init(Context context, CommEnum.CONNECTMODE mode, int timeout) {
        // a link to a fake reader needs nothing set up
    }

    public static String SDKVer() {
        // Always gives this fixed text, not the version string of MoreFun's SDK.
        return "stand-in 1.0";
    }

    /** The MoreFun reader in range at the MAC, or null. */
    private static MfReader inRange(String mac) {
        try {
            Object reader = Class.forName("fake.bluetooth.BluetoothRange").getMethod("reader", String.class)
                    .invoke(null, mac);
            return reader instanceof MfReader ? (MfReader) reader : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static MfReader linked() {
        MfReader reader = link;
        return reader != null && reader.connected && inRange(linkMac) == reader ? reader : null;
    }

    public static ConnectPosResult connectPos(String mac) {
        disconnectPos();
        MfReader reader = inRange(mac);
        if (reader != null) {
            reader.connected = true;
            linkMac = mac;
            link = reader;
        }
        ConnectPosResult result = new ConnectPosResult();
        result.bConnected = reader != null;
        return result;
    }

    public static boolean posConnected() {
        return linked() != null;
    }

    public static void disconnectPos() {
        MfReader reader = link;
        link = null;
        if (reader != null) {
            reader.connected = false;
        }
    }

    public static void Destory() {
        disconnectPos();
    }

    public static void CancelComm() {
        MfReader reader = link;
        if (reader != null) {
            reader.interrupt();
        }
    }

    public static void ResetPos() {
        MfReader reader = linked();
        if (reader != null) {
            reader.reset();
        }
    }

    private static COMMRET comm(MfReader reader) {
        return reader == null ? COMMRET.CONNDISCONNECT : COMMRET.NOERROR;
    }

    private static COMMRET comm(Outcome outcome) {
        return outcome == Outcome.DISCONNECTED ? COMMRET.CONNDISCONNECT
                : outcome == Outcome.CANCELLED ? COMMRET.CANCEL : COMMRET.NOERROR;
    }

    public static ReadPosInfoResult ReadPosInfo() {
        MfReader reader = linked();
        ReadPosInfoResult result = new ReadPosInfoResult();
        result.commResult = comm(reader);
        if (reader != null) {
            result.sn = reader.serial;
            result.posVer = reader.version;
            result.btype = reader.battery;
        }
        return result;
    }

    public static ReadPosInfoResult ReadPosInfo2() {
        return ReadPosInfo();
    }

    public static GetCSwiperKsnResult GetCSwiperKsn() {
        MfReader reader = linked();
        GetCSwiperKsnResult result = new GetCSwiperKsnResult();
        if (reader != null) {
            result.sn = reader.serial;
            result.padid = reader.psam;
        }
        return result;
    }

    public static GetDateTimeResult GetDatetime() {
        GetDateTimeResult result = new GetDateTimeResult();
        result.commResult = comm(linked());
        if (result.commResult == COMMRET.NOERROR) {
            // The date and time come from this device's own clock, not from the reader; the reader
            // is used only to check that the link is up.
            result.datetime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        return result;
    }

    public static LoadWorkKeyResult LoadWorkKey(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte[] key,
            int len) {
        MfReader reader = linked();
        LoadWorkKeyResult result = new LoadWorkKeyResult();
        result.loadResult = reader != null && reader.loadWorkKeys(Arrays.copyOf(key, len));
        result.commResult = reader == null ? COMMRET.CONNDISCONNECT
                : result.loadResult ? COMMRET.NOERROR : COMMRET.PARAMERROR;
        return result;
    }

    /** The holder types the card's whole PIN; the block is bound to the card number given. */
    public static InputPinResult InputPin(byte maxLen, byte timeoutSec, String pan) {
        MfReader reader = linked();
        InputPinResult result = new InputPinResult();
        result.commResult = comm(reader);
        if (reader != null) {
            Outcome outcome = reader.typePin(timeoutSec & 0xFF);
            result.commResult = comm(outcome);
            result.keyType = outcome == Outcome.DONE ? CommEnum.POSKEYTYPE.OK
                    : outcome == Outcome.CANCEL_KEY ? CommEnum.POSKEYTYPE.CANCEL : CommEnum.POSKEYTYPE.TIMEOUT;
            if (outcome == Outcome.DONE) {
                result.pwdLen = reader.typed().length();
                result.pinBlock = reader.pinBlock(pan);
            }
        }
        return result;
    }

    public static CalMacResult CalMac(CommEnum.MACALG alg, byte[] data, int len) {
        MfReader reader = linked();
        CalMacResult result = new CalMacResult();
        if (reader != null) {
            result.macvalue = reader.mac(Arrays.copyOf(data, len));
            result.macrandom = reader.random(8);
        }
        return result;
    }

    /** The card accepts an approved transaction of the session, rejects a declined one. */
    public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean approved, byte[] data, int len) {
        MfReader reader = linked();
        EmvDealOnlineRspResult result = new EmvDealOnlineRspResult();
        result.commResult = comm(reader);
        result.authResult = reader == null || reader.emvData() == null ? CommEnum.STARTEMVRESULT.FAIL
                : approved ? CommEnum.STARTEMVRESULT.ACCEPT : CommEnum.STARTEMVRESULT.REJECT;
        ResetPos();
        return result;
    }

    private static void step(ReadCardParam param, int step) {
        if (param.stepListener != null) {
            param.stepListener.onStep((byte) step);
        }
    }

    /** The TLVs of the tags asked for (all when none are), in their order. */
    private static String tlvs(Map<String, String> emv, List<String> tags) {
        StringBuilder tlvs = new StringBuilder();
        for (String tag : tags == null ? emv.keySet() : tags) {
            if (emv.containsKey(tag)) {
                tlvs.append(FakeReader.tlv(tag, emv.get(tag)));
            }
        }
        return tlvs.toString();
    }

    public static ReadCardResult ReadCard(ReadCardParam param) {
        MfReader reader = linked();
        ReadCardResult result = new ReadCardResult();
        result.commResult = comm(reader);
        if (reader == null) {
            return result;
        }
        step(param, 1);
        Outcome outcome = reader.waitCard(param.cardmode, param.cardTimeout & 0xFF);
        result.commResult = comm(outcome);
        result.cardType = outcome == Outcome.TIMEOUT ? 5 : 0;
        if (outcome == Outcome.DONE) {
            Card card = reader.session();
            if (card.entry == Card.CHIP) {
                step(param, 2);
            }
            result.cardType = card.entry;
            result.pan = card.pan;
            result.expData = card.expiry;
            result.track2 = card.track2();
            result.randomdata = reader.randomData();
            result.mac = FakeReader.hex(reader.mac(result.track2.getBytes()));
            if (card.entry != Card.MAGNETIC) {
                result.pansn = card.sequence;
                result.icData = tlvs(reader.emv(param.amount, param.transType != CommEnum.TRANSTYPE.FUNC_BALANCE),
                        param.tags);
            }
        }
        return result;
    }

    public static GetTusnInfoResult GetTusnInfo(String pan) {
        MfReader reader = linked();
        GetTusnInfoResult result = new GetTusnInfoResult();
        if (reader != null) {
            String[] tusn = reader.tusn(pan);
            result.tusn = tusn[0];
            result.random = tusn[1];
            result.sndata = tusn[2];
        }
        return result;
    }

    /** Waits for a contactless card (the only type asked for). */
    public static OpenCardReaderResult OpenCardReader(String title, long amount, int timeout,
            CommEnum.OPENCARDTYPE type, String line, String tradeNo) {
        MfReader reader = linked();
        OpenCardReaderResult result = new OpenCardReaderResult();
        result.commResult = comm(reader);
        if (reader != null) {
            Outcome outcome = reader.waitCard(1, timeout);
            result.commResult = outcome == Outcome.TIMEOUT ? COMMRET.TIMEOUT
                    : outcome == Outcome.CANCEL_KEY ? COMMRET.CANCEL : comm(outcome);
            result.cardType = outcome == Outcome.DONE ? CommEnum.SWIPECARDTYPE.RFID : null;
        }
        return result;
    }

    /** Runs EMV on the session's card, always going online. */
    public static StartEmvResult StartEmv(long amount, long otherAmount, CommEnum.TRANSTYPE type,
            CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exec, CommEnum.FORCEONLINE online) {
        MfReader reader = linked();
        StartEmvResult result = new StartEmvResult();
        result.commResult = comm(reader);
        if (reader != null) {
            result.execResult = reader.emv(amount, type != CommEnum.TRANSTYPE.FUNC_BALANCE) == null
                    ? CommEnum.STARTEMVRESULT.FAIL : CommEnum.STARTEMVRESULT.ONLINE;
        }
        return result;
    }

    public static GetEmvDataResult GetEmvData(List<String> tags, boolean encrypted) {
        MfReader reader = linked();
        GetEmvDataResult result = new GetEmvDataResult();
        result.commResult = comm(reader);
        Map<String, String> emv = reader == null ? null : reader.emvData();
        if (emv != null) {
            result.tlvData = FakeReader.bytes(tlvs(emv, tags));
        } else if (reader != null) {
            result.commResult = COMMRET.PARAMERROR;
        }
        return result;
    }

    public static GetEmvICDataResult GetEmvICData() {
        MfReader reader = linked();
        GetEmvICDataResult result = new GetEmvICDataResult();
        result.commResult = comm(reader);
        Card card = reader == null ? null : reader.session();
        if (card != null) {
            result.APPEXPIREDATE_5F24 = FakeReader.bytes(card.expiryDate());
            result.PAN_5A = FakeReader.bytes(FakeReader.even(card.pan));
            result.PANSN_5F34 = FakeReader.bytes(card.sequence);
            result.TRACK2EQUDATA_57 = FakeReader.bytes(card.track2Data());
            result.random = reader.randomData().getBytes();
        } else if (reader != null) {
            result.commResult = COMMRET.PARAMERROR;
        }
        return result;
    }
}
