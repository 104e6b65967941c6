// Stand-in for MoreFun's CommEnum (outside code): the enums of the Controler API, with the
// constants that are used.
package com.mf.mpos.pub;

public class CommEnum {
    /** A call's communication result; callers report -ordinal as an error code. */
    public enum COMMRET {
        NOERROR("成功"), TIMEOUT("超时"), CONNDISCONNECT("连接断开"), CANCEL("已取消"),
        PARAMERROR("参数错误");

        private final String displayName;

        COMMRET(String displayName) {
            this.displayName = displayName;
        }

        public String toDisplayName() {
            return displayName;
        }
    }

    public enum MACALG { ENCRYPTION_MAC_X99 }

    public enum TRANSTYPE { FUNC_SALE, FUNC_BALANCE }

    public enum POSKEYTYPE { OK, CANCEL, TIMEOUT }

    public enum OPENCARDTYPE { RFID }

    public enum SWIPECARDTYPE { CHECKERR, RFID }

    /** An EMV run's result, also the result of the issuer's response. */
    public enum STARTEMVRESULT {
        SUCC, ONLINE, ACCEPT, REJECT, FAIL, FALLBACK;

        public byte toByte() {
            return (byte) ordinal();
        }
    }

    public enum ECASHPERMIT { FORBIT }

    public enum EMVEXECTYPE { FULL }

    public enum FORCEONLINE { YES }

    public enum CONNECTMODE { BLUETOOTH }

    public enum KEYINDEX { INDEX0 }

    /** Double-length work keys in one block: MAC key, track key, PIN key. */
    public enum WORKKEYTYPE { DOUBLEMAG }
}
