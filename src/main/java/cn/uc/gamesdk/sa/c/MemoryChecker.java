/*
 * Estimates the heap the app can still grow into and compares it with a threshold in megabytes.
 */
package cn.uc.gamesdk.sa.c;

public class MemoryChecker {
    /**
     * Whether at least mb megabytes are still free for the app.
     */
    public static boolean hasEnoughMemory(int mb) {
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        // The long factors keep a large mb from overflowing int.
        return free >= mb * 1024L * 1024L;
    }
}
