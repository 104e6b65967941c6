// Stand-in for MoreFun's ReadCardParam (outside code): how a card read runs. Card modes are bits:
// 1 contactless, 2 chip, 4 magnetic (all by default); the timeout is in seconds.
package com.mf.mpos.pub.param;

import com.mf.mpos.pub.CommEnum;

import java.util.List;

public class ReadCardParam {
    /** Progress of a read: 1 waiting for a card, 2 a chip card inserted. */
    public interface onStepListener {
        void onStep(byte stepflag);
    }

    public onStepListener stepListener;
    public CommEnum.TRANSTYPE transType;
    public String transName;
    public byte cardTimeout;
    public long amount;
    public String lsh;
    public byte pinInput;
    public byte pinMaxLen;
    public List<String> tags;
    public byte cardmode = 7;
    public boolean allowfallback;
    public String fourthLine;
    public byte requireReturnCardNo;

    public void setOnSteplistener(onStepListener stepListener) {
        this.stepListener = stepListener;
    }

    public void setTransType(CommEnum.TRANSTYPE transType) {
        this.transType = transType;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }

    public void setCardTimeout(byte cardTimeout) {
        this.cardTimeout = cardTimeout;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setLsh(String lsh) {
        this.lsh = lsh;
    }

    public void setPinInput(byte pinInput) {
        this.pinInput = pinInput;
    }

    public void setPinMaxLen(byte pinMaxLen) {
        this.pinMaxLen = pinMaxLen;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setCardmode(byte cardmode) {
        this.cardmode = cardmode;
    }

    public void setAllowfallback(boolean allowfallback) {
        this.allowfallback = allowfallback;
    }

    public void setMposFourthLineContent(String fourthLine) {
        this.fourthLine = fourthLine;
    }

    public void setRequireReturnCardNo(byte requireReturnCardNo) {
        this.requireReturnCardNo = requireReturnCardNo;
    }
}
