package com.zenrebex.anf01.lib.bluetooth;

/**
 * Handed to a BlueSocket with its connection; the socket keeps it.
 */
public interface ConnectCallback {
}
