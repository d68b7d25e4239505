// Stand-in for the platform's HR layer: HR export, import template and import of a list's entity over .xlsx (Apache POI), calling the plug-in hooks in the platform's order.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * The template of an entity is its metadata file's "hrImpExp": {"exportPlugin", "importPlugin",
 * "columns": {entity or entry: [field, basedata.number, ...]}}. A sheet has a key row (entry columns as
 * "entry.key"), a title row, then the data: a bill's first row holds its header cells, its entry rows follow
 * with the header cells empty.
 */
public final class HrImpExp {
    private static final int DATA_ROW = 2;
    private final ListView list;
    private final String entity;
    private final JSONObject cfg;

    public HrImpExp(ListView list) {
        this.list = list;
        this.entity = list.getBillFormId();
        this.cfg = Meta.form(entity).getJSONObject("hrImpExp");
        if (cfg == null) {
            throw new IllegalStateException(entity + " has no import/export template");
        }
    }

    /** A column of the sheet: the entity (the bill or an entry) and its key there. */
    private static final class Col {
        final String owner;
        final String key;
        final String title;

        Col(String owner, String key, String title) {
            this.owner = owner;
            this.key = key;
            this.title = title;
        }
    }

    private static <T> T plugin(String className) {
        try {
            @SuppressWarnings("unchecked")
            T p = (T) Class.forName(className).getDeclaredConstructor().newInstance();
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }

    private DynamicObjectType type(String owner) {
        DynamicObjectType bill = Meta.entity(entity);
        return entity.equals(owner) ? bill : ((EntryProp) bill.getProperty(owner)).getItemType();
    }

    /** The header tree of the template: the bill, its entries below it. */
    private List<ExportHeaderWriterFormat> headers() {
        List<ExportHeaderWriterFormat> entries = new ArrayList<>();
        ExportHeaderWriterFormat top = new ExportHeaderWriterFormat(entity, entries);
        JSONObject columns = cfg.getJSONObject("columns");
        int start = 0;
        for (String owner : columns.keySet()) {
            ExportHeaderWriterFormat h = entity.equals(owner) ? top : new ExportHeaderWriterFormat(owner, new ArrayList<>());
            if (h != top) {
                entries.add(h);
            }
            h.setStartColNumber(start);
            for (Object key : columns.getJSONArray(owner)) {
                IDataEntityProperty p = type(owner).getProperty(key.toString().split("\\.")[0]);
                Map<String, Object> props = new HashMap<>();
                props.put("name", p.getDisplayName() + (key.toString().contains(".") ? "." + key.toString().split("\\.", 2)[1] : ""));
                h.getFields().add(key.toString());
                h.getProperties().put(key.toString(), props);
                start++;
            }
        }
        return new ArrayList<>(List.of(top));
    }

    /** The columns as the (plug-in changed) header tree lays them out, from its fields. */
    private static List<Col> columns(List<ExportHeaderWriterFormat> headers) {
        List<Col> cols = new ArrayList<>();
        for (ExportHeaderWriterFormat h : headers) {
            for (String key : h.getFields()) {
                Map<String, Object> props = h.getProperties().get(key);
                cols.add(new Col(h.getEnityName(), key, props == null ? key : String.valueOf(props.get("name"))));
            }
            if (h.getNext() != null) {
                cols.addAll(columns(h.getNext()));
            }
        }
        return cols;
    }

    /** Export: the selected rows of the list, or all its rows when none is selected. */
    public void export(Path file) throws IOException {
        HRExportPlugin plugin = plugin(cfg.getString("exportPlugin"));
        BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs(list.getPageId());
        plugin.beforeShowConfirmMessage(confirm);
        plugin.afterInitContext(new AfterInitContextArgs());
        List<ExportHeaderWriterFormat> headers = headers();
        plugin.beforeCreateHeaderColumn(new kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs(confirm.getExtParams(), headers));
        List<Col> cols = columns(headers);
        List<Object> ids = new ArrayList<>(List.of(list.getSelectedRows().getPrimaryKeyValues()));
        if (ids.isEmpty()) {
            list.rows.forEach(r -> ids.add(r.getPkValue()));
        }
        List<DynamicObject> data = new ArrayList<>();
        ids.forEach(id -> data.add(Store.get().load(entity, id)));
        plugin.afterQueryData(new AfterQueryDataEventArgs(data));
        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        for (DynamicObject bill : data) {
            rows.addAll(flatten(bill, cols));
        }
        plugin.beforeWriteData(new BeforeWriteDataEventArgs(rows));
        List<List<String>> texts = new ArrayList<>();
        for (Map<Integer, Map<String, Object>> row : rows) {
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < cols.size(); c++) {
                Object v = row.get(c).get("val");
                cells.add(v == null ? "" : v.toString());
            }
            texts.add(cells);
        }
        write(file, cols, texts);
        StringBuilder b = new StringBuilder("exported " + file.getFileName() + ": " + texts.size() + " rows\n  " + keyRow(cols));
        texts.forEach(cells -> b.append("\n  ").append(String.join(" | ", cells)));
        Screen.say(b.toString());
    }

    /** The sheet rows of a bill: one per entry row; each holds a cell for every column and the entries' ids. */
    private List<Map<Integer, Map<String, Object>>> flatten(DynamicObject bill, List<Col> cols) {
        int count = 1;
        for (Col c : cols) {
            if (!entity.equals(c.owner)) {
                count = Math.max(count, bill.getDynamicObjectCollection(c.owner).size());
            }
        }
        List<Map<Integer, Map<String, Object>>> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<Integer, Map<String, Object>> row = new LinkedHashMap<>();
            Map<String, DynamicObject> entryRows = new LinkedHashMap<>();
            for (int c = 0; c < cols.size(); c++) {
                Col col = cols.get(c);
                DynamicObject owner = bill;
                if (!entity.equals(col.owner)) {
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection(col.owner);
                    owner = i < entry.size() ? entry.get(i) : null;
                    entryRows.put(col.owner, owner);
                } else if (i > 0) {
                    owner = null;
                }
                row.put(c, cell(col.key, owner == null ? null : text(owner, col.key)));
            }
            int c = cols.size();
            for (Map.Entry<String, DynamicObject> e : entryRows.entrySet()) {
                row.put(c++, cell(e.getKey() + "_id", e.getValue() == null ? null : String.valueOf(e.getValue().getPkValue())));
            }
            out.add(row);
        }
        return out;
    }

    private static Map<String, Object> cell(String key, Object val) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("key", key);
        cell.put("val", val);
        return cell;
    }

    /** A field's text: base data by the sub-field named, or its number; null for keys that are no field. */
    private static String text(DynamicObject obj, String key) {
        if (!obj.containsProperty(key.split("\\.")[0])) {
            return null;
        }
        Object v = QFilter.resolve(obj, key).get(0);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("number");
        }
        String s = Values.text(v);
        return s.isEmpty() ? null : s;
    }

    private List<String> keys(List<Col> cols) {
        List<String> keys = new ArrayList<>();
        cols.forEach(c -> keys.add(entity.equals(c.owner) ? c.key : c.owner + "." + c.key));
        return keys;
    }

    private String keyRow(List<Col> cols) {
        return String.join(" | ", keys(cols));
    }

    private void write(Path file, List<Col> cols, List<List<String>> rows) throws IOException {
        List<List<String>> sheetRows = new ArrayList<>();
        sheetRows.add(keys(cols));
        List<String> titles = new ArrayList<>();
        cols.forEach(c -> titles.add(c.title));
        sheetRows.add(titles);
        sheetRows.addAll(rows);
        writeSheet(file, Meta.entity(entity).getDisplayName().toString(), sheetRows);
    }

    /** Writes a workbook of one sheet (the default name when sheetName is null) of text cells; an empty text leaves its cell out. */
    static void writeSheet(Path file, String sheetName, List<List<String>> rows) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = sheetName == null ? book.createSheet() : book.createSheet(sheetName);
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    if (!rows.get(r).get(c).isEmpty()) {
                        row.createCell(c).setCellValue(rows.get(r).get(c));
                    }
                }
            }
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
        }
    }

    /** The import template: the start page opens, the plug-in adds its columns, the key and title rows are written. */
    public void template(Path file) throws IOException {
        HRImportPlugin plugin = plugin(cfg.getString("importPlugin"));
        plugin.afterLoadStartPage(new AfterLoadStartPageEventArgs(list.getPageId()));
        List<ExportHeaderWriterFormat> headers = headers();
        plugin.beforeCreateHeaderColumn(new kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs(headers));
        List<Col> cols = columns(headers);
        write(file, cols, new ArrayList<>());
        Screen.say("template " + file.getFileName() + ": " + cols.size() + " columns\n  " + keyRow(cols));
    }

    /** Import: template check, rows to bills, validators, the save operation on the bills that passed. */
    public void importFile(Path file) throws IOException {
        HRImportPlugin plugin = plugin(cfg.getString("importPlugin"));
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(list.getPageId());
        plugin.afterLoadStartPage(start);
        String ext = start.getExtParams();
        String sheetName;
        List<Map<Integer, String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(file); Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            sheetName = sheet.getSheetName();
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Map<Integer, String> cells = new LinkedHashMap<>();
                Row row = sheet.getRow(r);
                if (row != null) {
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell).trim();
                        if (!text.isEmpty()) {
                            cells.put(cell.getColumnIndex(), text);
                        }
                    }
                }
                rows.add(cells);
            }
        }
        List<Col> cols = new ArrayList<>();
        Map<Integer, String> keyRow = rows.isEmpty() ? new HashMap<>() : rows.get(0);
        int width = keyRow.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
        for (int c = 0; c < width; c++) {
            String key = keyRow.getOrDefault(c, "");
            String head = key.split("\\.")[0];
            boolean entry = !head.equals(key) && Meta.entity(entity).getProperty(head) instanceof EntryProp;
            cols.add(entry ? new Col(head, key.substring(head.length() + 1), key) : new Col(entity, key, key));
        }
        BeforeTemplateValidateEventArgs before = new BeforeTemplateValidateEventArgs();
        plugin.beforeTemplateValidate(before);
        List<String> ignored = before.getIgnoreValidateMap().getOrDefault(entity, new ArrayList<>());
        List<String> wrong = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (Col c : cols) {
            keys.add(c.key);
            if (!ignored.contains(c.key) && !isField(type(c.owner), c.key)) {
                wrong.add(c.title.isEmpty() ? "(empty)" : c.title);
            }
        }
        if (!wrong.isEmpty()) {
            Screen.say("import " + file.getFileName() + " refused: not in the template: " + String.join(", ", wrong));
            return;
        }
        Map<String, Collection<String>> entityFields = new HashMap<>();
        entityFields.put(entity, keys);
        AfterTemplateValidateEventArgs after = new AfterTemplateValidateEventArgs(entityFields);
        plugin.afterTemplateValidate(after);
        if (after.getErrorMsg() != null) {
            Screen.say("import " + file.getFileName() + " refused: " + after.getErrorMsg());
            return;
        }
        List<ImportBillData> bills = bills(sheetName, cols, rows);
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(ext);
        plugin.beforeInitValidator(init);
        ImportLog log = new ImportLog();
        validate(init, ValidatorOrderEnum.BEFORE, bills, log);
        resolveBasedata(bills, log);
        refuseRepeatedNumbers(bills, log);
        validate(init, ValidatorOrderEnum.AFTER, passed(bills, log), log);
        List<ImportBillData> passed = passed(bills, log);
        StringBuilder b = new StringBuilder("import " + file.getFileName() + ": " + bills.size() + " bills, "
                + passed.size() + " passed, " + (bills.size() - passed.size()) + " failed");
        for (Object[] r : log.getRows()) {
            b.append("\n  ").append(r[0]).append(" row ").append(r[1]).append(r[1].equals(r[2]) ? "" : "-" + r[2]).append(": ").append(r[3]);
        }
        Screen.say(b.toString());
        if (!passed.isEmpty()) {
            BeforeCallOperationEventArgs call = new BeforeCallOperationEventArgs(ext, passed);
            plugin.beforeCallOperation(call);
            List<DynamicObject> objs = new ArrayList<>();
            for (ImportBillData bill : passed) {
                DynamicObject obj = new DynamicObject(Meta.entity(entity));
                fill(obj, bill.getData().getJSONObject(entity));
                objs.add(obj);
            }
            Operations.execute(entity, "save", objs.toArray(new DynamicObject[0]),
                    call.getOperateOptions().getOrDefault(entity, OperateOption.create()));
        }
        plugin.afterImportComplete(new AfterImportCompleteArgs(ext));
    }

    private static boolean isField(DynamicObjectType type, String key) {
        String[] parts = key.split("\\.", 2);
        IDataEntityProperty p = type.getProperty(parts[0]);
        if (p == null || p instanceof EntryProp) {
            return false;
        }
        return parts.length == 1 || p instanceof BasedataProp && List.of("number", "name", "id").contains(parts[1]);
    }

    private static void validate(BeforeInitValidatorEventArgs init, ValidatorOrderEnum order, List<ImportBillData> bills, ImportLog log) {
        for (AbstractValidateHandler h : init.getValidators().values()) {
            if (h.setValidatorRole() == order && !bills.isEmpty()) {
                h.validate(bills, log);
            }
        }
    }

    private static List<ImportBillData> passed(List<ImportBillData> bills, ImportLog log) {
        List<ImportBillData> out = new ArrayList<>();
        bills.forEach(b -> {
            if (!log.hasError(b.getSheetName(), b.getStartIndex(), b.getEndIndex())) {
                out.add(b);
            }
        });
        return out;
    }

    /** Data rows to bills: a row with header cells starts a bill, a row without continues it. Cells are texts; dotted keys nest. */
    private List<ImportBillData> bills(String sheetName, List<Col> cols, List<Map<Integer, String>> rows) {
        List<ImportBillData> bills = new ArrayList<>();
        ImportBillData bill = null;
        for (int r = DATA_ROW; r < rows.size(); r++) {
            Map<Integer, String> cells = rows.get(r);
            if (cells.isEmpty()) {
                continue;
            }
            int excelRow = r + 1;
            boolean header = cells.keySet().stream().anyMatch(c -> c < cols.size() && entity.equals(cols.get(c).owner));
            if (bill == null || header) {
                JSONObject data = new JSONObject(true);
                data.put(entity, new JSONObject(true));
                bill = new ImportBillData(sheetName, excelRow, data);
                bills.add(bill);
            }
            bill.setEndIndex(excelRow);
            JSONObject head = bill.getData().getJSONObject(entity);
            Map<String, JSONObject> entryRows = new LinkedHashMap<>();
            for (Map.Entry<Integer, String> cell : cells.entrySet()) {
                if (cell.getKey() >= cols.size()) {
                    continue;
                }
                Col col = cols.get(cell.getKey());
                JSONObject target = head;
                if (!entity.equals(col.owner)) {
                    target = entryRows.computeIfAbsent(col.owner, k -> {
                        JSONObject row = new JSONObject(true);
                        row.put("$excelIndex", excelRow);
                        JSONArray entry = head.getJSONArray(k);
                        if (entry == null) {
                            entry = new JSONArray();
                            head.put(k, entry);
                        }
                        entry.add(row);
                        return row;
                    });
                }
                String[] path = col.key.split("\\.");
                for (int i = 0; i < path.length - 1; i++) {
                    JSONObject next = target.getJSONObject(path[i]);
                    if (next == null) {
                        next = new JSONObject(true);
                        target.put(path[i], next);
                    }
                    target = next;
                }
                target.put(path[path.length - 1], cell.getValue());
            }
        }
        return bills;
    }

    /** The standard validators: base data given by number or name gets its id, or a message on its row. */
    private void resolveBasedata(List<ImportBillData> bills, ImportLog log) {
        for (ImportBillData bill : bills) {
            JSONObject head = bill.getData().getJSONObject(entity);
            resolve(Meta.entity(entity), head, bill, bill.getStartIndex(), log);
            for (String key : head.keySet()) {
                if (head.get(key) instanceof JSONArray) {
                    DynamicObjectType rowType = type(key);
                    for (Object row : head.getJSONArray(key)) {
                        resolve(rowType, (JSONObject) row, bill, ((JSONObject) row).getIntValue("$excelIndex"), log);
                    }
                }
            }
        }
    }

    /** A bill whose number is stored already, or taken by an earlier bill of the sheet, is refused. */
    private void refuseRepeatedNumbers(List<ImportBillData> bills, ImportLog log) {
        List<String> taken = new ArrayList<>();
        for (ImportBillData bill : bills) {
            String number = bill.getData().getJSONObject(entity).getString("number");
            if (number == null || Meta.entity(entity).getProperty("number") == null) {
                continue;
            }
            if (taken.contains(number) || !Store.get().query(entity, new QFilter("number", "=", number)).isEmpty()) {
                log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), "number " + number + " exists already");
            }
            taken.add(number);
        }
    }

    private static void resolve(DynamicObjectType type, JSONObject values, ImportBillData bill, int row, ImportLog log) {
        for (String key : values.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            if (!(p instanceof BasedataProp) || !(values.get(key) instanceof JSONObject)) {
                continue;
            }
            JSONObject ref = values.getJSONObject(key);
            String by = ref.containsKey("number") ? "number" : ref.containsKey("name") ? "name" : "id";
            List<DynamicObject> found = Store.get().query(((BasedataProp) p).getBaseEntityId(), new QFilter(by, "=", ref.get(by)));
            if (found.isEmpty()) {
                log.writeRowLog(bill.getSheetName(), row, row, p.getDisplayName() + ": no record with " + by + " " + ref.get(by));
            } else {
                ref.put("id", found.get(0).getPkValue());
            }
        }
    }

    /** A record from a bill's data: fields by key, base data by its id, entries row by row; other keys are left. */
    private static void fill(DynamicObject obj, JSONObject values) {
        for (String key : values.keySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
            Object v = values.get(key);
            if (p instanceof EntryProp) {
                for (Object row : (JSONArray) v) {
                    fill(obj.getDynamicObjectCollection(key).addNew(), (JSONObject) row);
                }
            } else if (p != null && !"id".equals(key)) {
                obj.set(key, v instanceof JSONObject ? ((JSONObject) v).get("id") : v);
            }
        }
    }
}
