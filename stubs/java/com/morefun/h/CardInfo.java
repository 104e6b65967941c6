// Stand-in for MoreFun's CardInfo (outside code): a card read, with its type (0 magnetic, 1 chip,
// 2 contactless).
package com.morefun.h;

public class CardInfo {
    private String pan;
    private String track2;
    private String track3;
    private String icData;
    private String expDate;
    private String panSn;
    private int cardType;

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public void setPanSn(String panSn) {
        this.panSn = panSn;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getPan() {
        return pan;
    }

    public String getPanSn() {
        return panSn;
    }

    public int getCardType() {
        return cardType;
    }
}
