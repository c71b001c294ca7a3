/*
 * One process-wide atomic counter backs nextId, so the first id is 1 and concurrent callers never
 * get the same number until the int wraps around.
 */
package com.pelnoren.lagukunanta;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification ids and PendingIntent request codes. Each call gives a new number, so
 * intents that differ only in their extras never resolve to one PendingIntent.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
