package com.rennemex.jfpalpay_v2_dl.swipertask;

/**
 * How a swipe failed; getSdkType is the name of the SDK's result code of the same meaning.
 */
public enum SwiperResultCodes {
    /** The trade was cancelled or interrupted. */
    SDK08,
    /** The reader could not be connected in time. */
    SDK09,
    /** No card came in time. */
    SDK10,
    /** The reader's data could not be read. */
    SDK11;

    public String getSdkType() {
        return name();
    }
}
