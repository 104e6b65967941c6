package app.emv.core.command;

/**
 * 关机 (1D 09): switches the reader off; the reply carries only its status.
 */
public class ShutdownCommand {

    public static byte[] build(char seq) {
        return Frames.build('\u001d', '\t', seq, "");
    }
}
