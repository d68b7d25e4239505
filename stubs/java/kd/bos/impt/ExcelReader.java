// Stand-in for the platform: reads the first sheet of a workbook with Apache POI and hands each row to a SheetHandler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook book = WorkbookFactory.create(in)) {
            for (Row row : book.getSheetAt(0)) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    data.put(cell.getColumnIndex(), formatter.formatCellValue(cell));
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum() + 1, data));
            }
        }
    }
}
