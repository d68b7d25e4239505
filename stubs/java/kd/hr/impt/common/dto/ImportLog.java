// Stand-in for the platform's HR layer: the import log, the messages written against sheet rows.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {
    private final List<Object[]> rows = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        rows.add(new Object[]{sheetName, startIndex, endIndex, msg});
    }

    /** Each entry: sheet name, start row, end row, message. */
    public List<Object[]> getRows() {
        return rows;
    }

    /** Whether a message was written on a row of the range. */
    public boolean hasError(String sheetName, int startIndex, int endIndex) {
        for (Object[] r : rows) {
            if (r[0].equals(sheetName) && (int) r[1] <= endIndex && (int) r[2] >= startIndex) {
                return true;
            }
        }
        return false;
    }
}
