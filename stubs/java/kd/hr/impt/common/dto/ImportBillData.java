// Stand-in for the platform's HR layer: one bill read from a sheet: its rows and its data as JSON.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final String sheetName;
    private final int startIndex;
    private int endIndex;
    private final JSONObject data;

    public ImportBillData(String sheetName, int startIndex, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = startIndex;
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    /** The bill's first sheet row, as Excel counts (from 1). */
    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    /** {entity: {field: text, basedata: {number|name: text, id: pk}, entry: [{"$excelIndex": row, ...}]}}. */
    public JSONObject getData() {
        return data;
    }
}
