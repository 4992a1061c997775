/*
 * Hands out consecutive ints from one AtomicInteger shared by all threads, so concurrent callers
 * get distinct codes.
 */
package com.lannerel.trippiered;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes. The counter starts at the clock in milliseconds, so a
 * restarted process does not reuse the codes of PendingIntents made before it (unless the earlier
 * process took more codes than milliseconds have passed since it started).
 */
public final class IdGenerator
{
    /**
     * The cast keeps the low 32 bits of the clock, so the first code may be negative.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator()
    {
    }

    public static int nextId()
    {
        return nextId.getAndIncrement();
    }
}
