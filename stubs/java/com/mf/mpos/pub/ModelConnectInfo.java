// Stand-in for MoreFun's ModelConnectInfo (outside code): it reads the audio-jack connection's
// parameter string. The string's format is not in the tree; here it is "key=value" pairs joined by
// ';' (e.g. "audiosave=1;sendmode=0"), in the keys CommAudio reads.
package com.mf.mpos.pub;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelConnectInfo {
    /** The pairs, in their order; an item without '=' is skipped. */
    public static Map<String, String> connectparse(String address) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String item : address.split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                map.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
            }
        }
        return map;
    }

    /** The values, in their order, as numbers. */
    public static int[] AddressToValue(String address) {
        return connectparse(address).values().stream().mapToInt(Integer::parseInt).toArray();
    }
}
