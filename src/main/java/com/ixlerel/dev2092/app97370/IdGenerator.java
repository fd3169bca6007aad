package com.ixlerel.dev2092.app97370;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids that differ on every call, such as PendingIntent request codes. */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
