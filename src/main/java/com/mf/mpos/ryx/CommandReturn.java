package com.mf.mpos.ryx;

/**
 * What a CommandController call hands back: card data, PIN field, MAC, random and KSN as the
 * reader gave them, the card type in the caller's codes (0 magnetic, 1 chip, 3 contactless) and the
 * issuer-response result byte.
 */
public class CommandReturn {
	public byte[] Return_PSAMRandom;
	public byte[] Return_PSAMMAC;
	public byte[] EmvDataInfo;
	public byte[] cardexpiryDate;
	public byte[] CardSerial;
	public byte[] Return_CardNo;
	public byte[] Return_Track2;
	public byte[] Return_Track3;
	public byte[] Return_PSAMNo;
	public byte[] Return_PSAMPIN;
	public byte bReturn;
	public int CardType;
	public String Return_Ksn;
}
