/*
 * Process-wide counter. The cast keeps the low 32 bits of the clock, so the first id may be
 * negative, and getAndIncrement wraps past Integer.MAX_VALUE.
 */
package com.dralerio.djangklungremixfullbass;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids, such as PendingIntent request codes, that differ from each other. */
public final class IdGenerator {
    /**
     * Seeded from the clock, so ids of a new process do not repeat those of PendingIntents that an
     * earlier process left behind.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
