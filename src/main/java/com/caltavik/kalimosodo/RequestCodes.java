/*
 * An atomic counter starting at 1, so calls on different threads still get distinct codes.
 */
package com.caltavik.kalimosodo;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, a different one at each call. */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
