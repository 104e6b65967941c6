/*
 * Classifies a device reply against the command that was sent and stores a status code in the
 * caller's map under key "0000". It returns true whenever it stored a code. It returns false, and
 * leaves the map alone, for a successful reply or for one too short to judge.
 */
package app.emv.core;

import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

import java.util.Map;

public class ResponseChecker {

    // Returns true when a status code was stored in target under "0000"
    public static boolean checkResponseStatus(
            Map<String, String> target,
            byte[] packet,
            char commandByte1,
            char commandByte2
    ) {
        String result = null;

        if (packet == null) {
            result = "0001";
        } else if (packet.length == 2 && packet[0] == '0' && packet[1] == '7') {
            result = "0002";
        } else if (packet.length == 2 && packet[0] == '3' && packet[1] == '4') {
            result = "0009";
        } else if (packet.length <= 5) {
            return false;
        } else {
            byte byte2 = packet[1];
            byte status1 = packet[2];
            byte status2 = packet[4];
            byte status3 = packet[5];

            DCLogUtils.showLogD("id::" + DCCharUtils.showResult16Str(new byte[]{byte2, status1}));
            // The 0x1D/0x08 pair is tested before the command match, so it reports 0007 whatever
            // command was sent.
            if (DCCharUtils.byte2char(byte2) == 0x1D && DCCharUtils.byte2char(status1) == 0x08) {
                result = "0007";
            } else if (DCCharUtils.byte2char(byte2) != commandByte1 || DCCharUtils.byte2char(status1) != commandByte2) {
                result = "0006";
            } else if (status2 == '0' && status3 == '0') {
                return false;
            } else if (status2 == '0' && status3 == '7') {
                result = "0002";
            } else if (status2 == '0' && status3 == '6') {
                result = "0003";
            } else if (status2 == '0' && status3 == '9') {
                result = "0005";
            } else {
                result = "0001";
            }
        }

        target.put("0000", result);
        return true;
    }
}
