/*
 * Hands out increasing ints from one atomic counter, distinct across threads; the first call
 * returns 1001.
 */
package com.mivorio.dev872461.app1019693;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-unique ids for request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
