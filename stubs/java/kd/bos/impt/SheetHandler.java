// Stand-in for the platform: hears the rows of a sheet that ExcelReader reads.
package kd.bos.impt;

import java.util.Map;

public interface SheetHandler {
    void handleRow(ParsedRow row);

    /** A row of the sheet: its number, counted from 1 as Excel shows it, and its cell texts by column index from 0. */
    class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
