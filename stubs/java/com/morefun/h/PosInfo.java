// Stand-in for MoreFun's PosInfo (outside code): a reader's version, serial numbers and model.
package com.morefun.h;

public class PosInfo {
    private String version;
    private String sn;
    private String terminalSn;
    private String model;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setTerminalSn(String terminalSn) {
        this.terminalSn = terminalSn;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSn() {
        return sn;
    }

    public String getModel() {
        return model;
    }
}
