package kd.sit.sitbp.common.util;

import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * Helpers for entry grids on the client side.
 */
public final class SITGridUtils {
    private SITGridUtils() {
    }

    /**
     * Locks (or unlocks) cells of a grid: for each field, the cells of the given row indexes.
     */
    public static void lockCell(IClientViewProxy proxy, String entryKey, Map<String, int[]> fieldToRowIndexes,
            boolean lock) {
        for (Map.Entry<String, int[]> cells : fieldToRowIndexes.entrySet()) {
            proxy.invokeControlMethod(entryKey, "setCellLock", cells.getKey(), cells.getValue(), lock);
        }
    }
}
