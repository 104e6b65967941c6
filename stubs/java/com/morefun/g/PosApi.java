// Stand-in for MoreFun's PosApi (outside code): the reader interface that MFPos implements.
package com.morefun.g;

import com.morefun.f.AidCallback;
import com.morefun.f.CancelCallback;
import com.morefun.f.CapkCallback;
import com.morefun.f.CardCallback;
import com.morefun.f.ConnectCallback;
import com.morefun.f.DateTimeCallback;
import com.morefun.f.DesCallback;
import com.morefun.f.DisconnectCallback;
import com.morefun.f.ElectricityCallback;
import com.morefun.f.InfoCallback;
import com.morefun.f.MainKeyCallback;
import com.morefun.f.PinCallback;
import com.morefun.f.StatusCallback;
import com.morefun.f.WorkKeyCallback;
import com.morefun.f.WorkKeyLoadCallback;

public interface PosApi {
    int getMPosStatus();

    void connectMPos(String address, ConnectCallback callback);

    void disconnectMPos(DisconnectCallback callback);

    void getMPosInfo(InfoCallback callback);

    void getMPosElectricity(ElectricityCallback callback);

    void getMPosDateTime(DateTimeCallback callback);

    void loadAWorkKey(int mkeyIndex, int workKeyLen, String workKey, WorkKeyCallback callback);

    void cancelOperate(CancelCallback callback);

    void getCardInfo(int transChannel, byte flag, int cardMode, int transType, int transAmt, int timeout,
            CardCallback callback);

    void getPinblock(int flag, int keyIndex, int keyLen, int retryTime, int tranType, String accNo,
            PinCallback callback);

    void setMPosStatusL(StatusCallback callback);

    void des3Encrypt(int keyIndex, int mode, String data, DesCallback callback);

    void loadAid(String[] aids, AidCallback callback);

    void loadCapk(String[] capks, CapkCallback callback);

    void loadMainKey(int keyIndex, int keyType, int keyLen, String key, MainKeyCallback callback);

    void loadWorkKey(int keyIndex, int keyType, int keyLen, String key, WorkKeyLoadCallback callback);
}
