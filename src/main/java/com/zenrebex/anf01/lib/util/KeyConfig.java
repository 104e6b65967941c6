package com.zenrebex.anf01.lib.util;

import app.emv.core.Config;

/**
 * The Anfu SDK's key settings: Config's (pinKey, the transport key of a PIN the app takes), plus
 * the reader's last "needs initialising" flag.
 */
public class KeyConfig extends Config {
    public static String initFlag;
}
