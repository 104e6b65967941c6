/*
 * Builds a hex string of EMV tag-length-value entries from a map keyed by hex tag names, in one of
 * three modes. buildEmvData takes each tag's value from the map, replaces missing values with an
 * empty string, and joins them in a fixed order through appendLengthPrefixed, which puts the tag
 * and the byte length in front of each value. Values are expected to be hex text already, two
 * characters per byte. Modes 2 and 4 give the same output, mode 3 uses a shorter list ending with
 * 9F74, and any other mode gives an empty string.
 */
package app.emv.core;

import com.zaldalia.lib.util.DCCharUtils;

import java.util.Map;

public class EmvPacker {

    /**
     * Turns null or empty into an empty string, so a missing tag is still emitted, with a length
     * of 00.
     */
    public static String valueOrEmpty(String value) {
        if (!StringUtils.isNullOrEmpty(value)) {
            return value;
        }
        return "";
    }

    // tag + one-byte value length (in bytes) as hex + value
    public static String appendLengthPrefixed(String tag, String value) {
        // The length is half the hex character count, written as one char. For example, an amount
        // of "000000001000" has 12 characters, giving 6 and the entry "9F0206000000001000". An odd
        // count drops the half byte, and the one-byte length form assumes the value is at most 255
        // bytes.
        return tag + DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char) (value.length() / 2)))
                + value;
    }

    /**
     * Tags are appended in the order written below, not in map order, so the output layout is the
     * same however the map was filled.
     */
    public static String buildEmvData(Map<String, String> values, int mode) {
        String result;
        String applicationInterchangeProfile = valueOrEmpty(values.get("82"));
        String dedicatedFileName = valueOrEmpty(values.get("84"));
        String terminalVerificationResults = valueOrEmpty(values.get("95"));
        String transactionDate = valueOrEmpty(values.get("9A"));
        String transactionType = valueOrEmpty(values.get("9C"));
        String transactionCurrencyCode = valueOrEmpty(values.get("5F2A"));
        String amountAuthorised = valueOrEmpty(values.get("9F02"));
        String amountOther = valueOrEmpty(values.get("9F03"));
        String issuerApplicationData = valueOrEmpty(values.get("9F10"));
        String terminalCountryCode = valueOrEmpty(values.get("9F1A"));
        String cryptogram = valueOrEmpty(values.get("9F26"));
        String cryptogramInformationData = valueOrEmpty(values.get("9F27"));

        String terminalCapabilities = valueOrEmpty(values.get("9F33"));
        String cvmResults = valueOrEmpty(values.get("9F34"));
        String terminalType = valueOrEmpty(values.get("9F35"));
        String atc = valueOrEmpty(values.get("9F36"));
        String unpredictableNumber = valueOrEmpty(values.get("9F37"));
        String transactionSequenceCounter = valueOrEmpty(values.get("9F41"));

        // Modes 2 and 4 build the same string: seventeen map-driven tags, then a zero-padded 9F41,
        // then a fixed 9F09/9F1E tail that does not depend on the input.
        if (mode == 2) {
            // Left-pads the counter to 8 hex characters (4 bytes), so "1A3" becomes "000001A3" and
            // a missing counter becomes "00000000". A counter longer than 8 characters makes the
            // substring end negative and throws StringIndexOutOfBoundsException.
            String paddedSequenceCounter = "00000000".substring(0, (8 - transactionSequenceCounter.length())) + transactionSequenceCounter;
            result = appendLengthPrefixed("9F33", terminalCapabilities) +
                    appendLengthPrefixed("95", terminalVerificationResults) +
                    appendLengthPrefixed("9F1A", terminalCountryCode) +
                    appendLengthPrefixed("9A", transactionDate) +
                    appendLengthPrefixed("9F37", unpredictableNumber) +
                    appendLengthPrefixed("82", applicationInterchangeProfile) +
                    appendLengthPrefixed("9F36", atc) +
                    appendLengthPrefixed("9F26", cryptogram) +
                    appendLengthPrefixed("9F10", issuerApplicationData) +
                    appendLengthPrefixed("9C", transactionType) +
                    appendLengthPrefixed("9F02", amountAuthorised) +
                    appendLengthPrefixed("5F2A", transactionCurrencyCode) +
                    appendLengthPrefixed("9F03", amountOther) +
                    appendLengthPrefixed("9F34", cvmResults) +
                    appendLengthPrefixed("9F27", cryptogramInformationData) +
                    appendLengthPrefixed("84", dedicatedFileName) +
                    appendLengthPrefixed("9F35", terminalType) +
                    appendLengthPrefixed("9F41", paddedSequenceCounter) +
                    // constant 9F09 and 9F1E entries
                    "9F090200019F1E083132333435363738";

        } else if (mode == 4) {
            String paddedSequenceCounter = "00000000".substring(0, (8 - transactionSequenceCounter.length())) + transactionSequenceCounter;
            result = appendLengthPrefixed("9F33", terminalCapabilities) +
                    appendLengthPrefixed("95", terminalVerificationResults) +
                    appendLengthPrefixed("9F1A", terminalCountryCode) +
                    appendLengthPrefixed("9A", transactionDate) +
                    appendLengthPrefixed("9F37", unpredictableNumber) +
                    appendLengthPrefixed("82", applicationInterchangeProfile) +
                    appendLengthPrefixed("9F36", atc) +
                    appendLengthPrefixed("9F26", cryptogram) +
                    appendLengthPrefixed("9F10", issuerApplicationData) +
                    appendLengthPrefixed("9C", transactionType) +
                    appendLengthPrefixed("9F02", amountAuthorised) +
                    appendLengthPrefixed("5F2A", transactionCurrencyCode) +
                    appendLengthPrefixed("9F03", amountOther) +
                    appendLengthPrefixed("9F34", cvmResults) +
                    appendLengthPrefixed("9F27", cryptogramInformationData) +
                    appendLengthPrefixed("84", dedicatedFileName) +
                    appendLengthPrefixed("9F35", terminalType) +
                    appendLengthPrefixed("9F41", paddedSequenceCounter) +
                    "9F090200019F1E083132333435363738";
        } else if (mode == 3) {
            // Mode 3 reads 9F74 with its own null check, which has the same effect as valueOrEmpty
            // here. It leaves out 9F35, 9F41 and the fixed 9F09/9F1E tail.
            String field9F74 = values.get("9F74") == null ? "" : values.get("9F74");
            result = appendLengthPrefixed("9F33", terminalCapabilities) +
                    appendLengthPrefixed("95", terminalVerificationResults) +
                    appendLengthPrefixed("9F1A", terminalCountryCode) +
                    appendLengthPrefixed("9A", transactionDate) +
                    appendLengthPrefixed("9F37", unpredictableNumber) +
                    appendLengthPrefixed("82", applicationInterchangeProfile) +
                    appendLengthPrefixed("9F36", atc) +
                    appendLengthPrefixed("9F26", cryptogram) +
                    appendLengthPrefixed("9F10", issuerApplicationData) +
                    appendLengthPrefixed("9C", transactionType) +
                    appendLengthPrefixed("9F02", amountAuthorised) +
                    appendLengthPrefixed("5F2A", transactionCurrencyCode) +
                    appendLengthPrefixed("9F03", amountOther) +
                    appendLengthPrefixed("9F34", cvmResults) +
                    appendLengthPrefixed("9F27", cryptogramInformationData) +
                    appendLengthPrefixed("84", dedicatedFileName) +
                    appendLengthPrefixed("9F74", field9F74);
        } else {
            // Any mode other than 2, 3 or 4 returns an empty string instead of throwing.
            result = "";
        }
        return result;
    }

}
