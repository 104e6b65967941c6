// Stand-in for MoreFun's EmvTagDef (outside code): the EMV tags a card read can ask for.
package com.mf.mpos.pub;

public class EmvTagDef {
    public static final String EMV_TAG_9F26_IC_AC = "9F26";
    public static final String EMV_TAG_9F27_IC_CID = "9F27";
    public static final String EMV_TAG_9F10_IC_ISSAPPDATA = "9F10";
    public static final String EMV_TAG_9F37_TM_UNPNUM = "9F37";
    public static final String EMV_TAG_9F36_IC_ATC = "9F36";
    public static final String EMV_TAG_95_TM_TVR = "95";
    public static final String EMV_TAG_9A_TM_TRANSDATE = "9A";
    public static final String EMV_TAG_9C_TM_TRANSTYPE = "9C";
    public static final String EMV_TAG_9F02_TM_AUTHAMNTN = "9F02";
    public static final String EMV_TAG_5F2A_TM_CURCODE = "5F2A";
    public static final String EMV_TAG_82_IC_AIP = "82";
    public static final String EMV_TAG_9F1A_TM_CNTRYCODE = "9F1A";
    public static final String EMV_TAG_9F03_TM_OTHERAMNTN = "9F03";
    public static final String EMV_TAG_9F33_TM_CAP = "9F33";
    public static final String EMV_TAG_9F34_TM_CVMRESULT = "9F34";
    public static final String EMV_TAG_9F35_TM_TERMTYPE = "9F35";
    public static final String EMV_TAG_9F1E_TM_IFDSN = "9F1E";
    public static final String EMV_TAG_84_IC_DFNAME = "84";
    public static final String EMV_TAG_9F09_TM_APPVERNO = "9F09";
    public static final String EMV_TAG_9F63_TM_BIN = "9F63";
    public static final String EMV_TAG_9F41_TM_TRSEQCNTR = "9F41";
}
