// Stand-in for the platform: database helpers; ids count up in this process.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public final class DB {
    private static final AtomicLong NEXT_ID = new AtomicLong(900000000L);

    private DB() {
    }

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
