package com.belbedex.AbdulrahmanAlmasoudi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two pending intents never share one.
 */
final class RequestCodes {
    /**
     * The first code handed out is 1001. The atomic increment never gives two threads the same
     * code.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
