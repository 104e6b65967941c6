package com.mf.mpos.ryx;

/**
 * The caller's transaction details for a card read; CommandController passes it through unread.
 */
public class Transactioninfo {
}
