package app.emv.core.command;

/**
 * 灌工作密钥 (1E 04): workIndex is the hex of all the working keys, the data key first, then the PIN
 * key and the MAC key (pinKey and macKey tell their lengths). Each goes in its own tag, 01 data,
 * 02 PIN, 03 MAC, encrypted under the main key; the reply carries only the status.
 */
public class LoadWorkKeyCommand {

    public static byte[] build(char seq, String workIndex, String pinKey, String macKey) {
        int pinEnd = workIndex.length() - (macKey == null ? 0 : macKey.length());
        int dataEnd = pinEnd - (pinKey == null ? 0 : pinKey.length());
        return Frames.build('\u001e', '\u0004', seq, Frames.tlv("01", workIndex.substring(0, dataEnd))
                + Frames.tlv("02", workIndex.substring(dataEnd, pinEnd))
                + Frames.tlv("03", workIndex.substring(pinEnd)));
    }
}
