package com.zenrebex.anf01.lib.inter;

/**
 * The kind of card a trade reads. The order is the reader's card code: ordinal() 1 magnetic,
 * 2 chip, 3 contactless; PAY_CARD (0) is a contactless trade the reader flags "pay" (706179).
 */
public enum AFCardType {
    PAY_CARD, MAGNETIC_CARD, IC_CARD, RF_CARD
}
