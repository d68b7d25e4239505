/*
 * Runs the standard list's Excel export, import template and import through host script commands
 * on sinsurstdimpexp.json. KEYS is the header row used both to check the template and to write the
 * import sheets, so the template, the sheets and the import's column matching all follow its
 * order. The helpers at the end flatten a stored result bill into a list or string, so a whole
 * result can be checked in one assert.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Excel export, import template and import of social insurance standards, run from the list as a user would. */
class SInsuranceStandardImpExpTest {
    /**
     * 15 keys in template order: four bill fields, the insurance type, six dimensions D91 to D96
     * and four items; the template check swaps the commas for the " | " separators of the host
     * output.
     */
    private static final String KEYS = "number,name,createorg.number,country.number,stdentryentity.insurtype.number,"
            + "stdentryentity.D91_registertype,stdentryentity.D92_insurarea,stdentryentity.D93_category,stdentryentity.D94_idtype,"
            + "stdentryentity.D95_nationality,stdentryentity.D96_org,stdentryentity.EB_TOP,stdentryentity.EB_BOT,"
            + "stdentryentity.E_RATIO,stdentryentity.ROUND";

    /**
     * The list is opened after the data loads, so every command in a test runs from the list page.
     */
    private static FormHost host() {
        FormHost host = Scripts.start();
        Scripts.run(host, "data examples/sinsurstdimpexp.json", "list sitbs_sinsurstd");
        return host;
    }

    @Test
    void exportWritesARowPerResultWithNamesAndRoundedValues() {
        FormHost host = host();
        // an item without a rounding mode is rounded half up: 8.005 gives 8.01
        Scripts.run(host, "open sitbs_insuranceitem 9603", "set dataround null", "op save", "close");
        // Selecting bill 9901 exports one row for each of its three results; the bill fields fill
        // only the first row.
        String out = Scripts.run(host, "selectrows 9901", "export target/sinsurstd/export.xlsx");
        assertTrue(out.contains("exported export.xlsx: 3 rows"), out);
        assertTrue(out.contains("STD-SZ9 | 深圳社保标准 | ORG | CN | YL9 | 城镇 | 深圳 | 外地 | 30000.00 | 5000.00 | 8.01 | 四舍五入"), out);
        // two combo dimensions of one entity share the values "1" and "2": each keeps its own names
        assertTrue(out.contains(" |  |  |  | YL9 | 农村 | 深圳 | 本地 | 28000.00 | 4000.00 | 8.00 | 四舍五入"), out);
        assertTrue(out.contains(" |  |  |  | YB9 |  |  |  | 26000.00 |  | 2.00 | "), out);

        // An empty selection exports every bill, five rows in all.
        out = Scripts.run(host, "selectrows", "export target/sinsurstd/all.xlsx");
        assertTrue(out.contains("exported all.xlsx: 5 rows"), out);
        assertTrue(out.contains("STD-GZ9 | 广州社保标准 | ORG | CN | YB9 |  |  |  | 24000.00 |  | 2.50 | "), out);
    }

    @Test
    void templateHasAColumnPerConfiguredDimensionAndItem() {
        // The header has five bill columns, six dimensions and four items, matching KEYS.
        String out = Scripts.run(host(), "template target/sinsurstd/template.xlsx");
        assertTrue(out.contains("template template.xlsx: 15 columns\n  " + KEYS.replace(",", " | ")), out);
    }

    @Test
    void importSavesTheBillsThatPassWithTheirResultsAndLogsEachCheck() {
        FormHost host = host();
        // Each space-separated group after "-" is one sheet row, and a row starting with four
        // empty cells continues the bill above, giving 14 bills; data starts at row 3, so the
        // first STD-OK9 takes rows 3 to 5 and STD-E1 is row 6.
        String out = Scripts.run(host, "sheet target/sinsurstd/import.xlsx " + KEYS + " -"
                + " STD-OK9,合格,ORG,CN,YL9,城镇,广州,本地,,,,31000,5200,8.456,四舍五入 ,,,,YL9,农村,广州,本地,,,,29000,5000,8,四舍五入"
                + " ,,,,YB9,,,,,,,25000,,2.5,"
                + " STD-E1,空值,ORG,CN,YL9,城镇,,,,,,,abc,8,五入"
                + " STD-E2,维度值,ORG,CN,YL9,城镇,北京,,,,,31000,5200,8,四舍五入"
                + " STD-E3,六维,ORG,CN,YL9,城镇,广州,本地,身份证,中国,集团,31000,5200,8,四舍五入"
                + " STD-E4,重复,ORG,CN,YL9,城镇,广州,,,,,31000,5200,8,四舍五入 ,,,,YL9,城镇,广州,,,,,30000,5000,8,四舍五入"
                + " STD-E5,不同维度,ORG,CN,YL9,城镇,广州,,,,,31000,5200,8,四舍五入 ,,,,YL9,农村,,,,,,31000,5200,8,四舍五入"
                + " STD-E6,上下限,ORG,CN,YL9,城镇,,,,,,3000,5200,8,四舍五入"
                + " STD-E7,舍入,ORG,CN,YL9,城镇,,,,,,31000,5200,8,四舍五入 ,,,,YL9,农村,,,,,,31000,5200,8,见角进元"
                + " STD-E8,无配置,ORG,CN,GS9,,,,,,,1,1,1,"
                + " STD-E9,外国,ORG,HK,YL9,城镇,,,,,,31000,5200,8,四舍五入"
                + " STD-E10,未知组织,NOORG,CN,YL9,城镇,,,,,,31000,5200,8,四舍五入"
                + " STD-E11,两行,ORG,CN,YB9,,,,,,,25000,,2, ,,,,YB9,,,,,,,24000,,2,"
                + " STD-SZ9,已有,ORG,CN,YB9,,,,,,,25000,,2, STD-OK9,同号,ORG,CN,YB9,,,,,,,25000,,2,",
                "import target/sinsurstd/import.xlsx");
        // Only the part of the log between the import header and the save is compared, as one
        // exact string.
        String log = out.substring(out.indexOf("import import.xlsx"), out.indexOf("operation save"));
        // The expected log gives the organisation and duplicate number checks first, then the
        // country check, then the value rules per row, and the unknown area of row 7 last; a
        // two-row bill names its range, as in 19-20.
        assertEquals("import import.xlsx: 14 bills, 1 passed, 13 failed\n"
                + "  Sheet0 row 18: 创建组织: no record with number NOORG\n"
                + "  Sheet0 row 21: number STD-SZ9 exists already\n"
                + "  Sheet0 row 22: number STD-OK9 exists already\n"
                + "  Sheet0 row 17: 社保标准只支持国家/地区为中国。\n"
                + "  Sheet0 row 6: 个人缴费基数上限不能为空。\n"
                + "  Sheet0 row 6: 个人缴费基数下限必须是数字。\n"
                + "  Sheet0 row 6: 舍入规则舍入方式的舍入方式不存在。\n"
                + "  Sheet0 row 8: 一行最多维护5个标准维度。\n"
                + "  Sheet0 row 10: 存在相同的标准维度组合：城镇、广州。\n"
                + "  Sheet0 row 12: 同一险种的标准维度必须相同。\n"
                + "  Sheet0 row 13: 个人缴费基数上限不能小于下限。\n"
                + "  Sheet0 row 15: 舍入规则舍入方式在同一险种下的舍入方式必须相同。\n"
                + "  Sheet0 row 16: 险种不存在已审核、可用的标准配置，或标准配置中没有险种项目。\n"
                + "  Sheet0 row 19-20: 医疗保险未启用标准维度，只能保留一行数据。\n"
                + "  Sheet0 row 7: 参保地的值不存在。\n", log);
        // the list that started the import shows the new standard
        assertTrue(out.contains("| STD-OK9 | 合格 |"), out);

        // The passing bill keeps type YL9 with dimensions 9201 to 9203 and two results, and YB9
        // without dimensions.
        DynamicObject std = Store.get().query("sitbs_sinsurstd", new QFilter("number", "=", "STD-OK9")).get(0);
        assertEquals(2, std.getDynamicObjectCollection("stdentryentity").size());
        DynamicObject yl = std.getDynamicObjectCollection("stdentryentity").get(0);
        assertEquals(9401L, yl.getLong("insurtype.id"));
        assertTrue(yl.getBoolean("isstddim"));
        assertEquals(List.of(9201L, 9202L, 9203L), ids(yl, "mulstddim"));
        List<Long> results = ids(yl, "mulstddimrs");
        assertEquals(2, results.size());
        DynamicObject first = Store.get().load("sitbs_stddimrs", results.get(0));
        // Dimension values come out as enum 1, base data 9302 and enum 1; 8.456 is stored as 8.46
        // and the rounding as 1.
        assertEquals("[1, 9302, 1]", dims(first).toString());
        assertEquals("31000.00 5200.00 8.46 1", items(first));
        assertFalse(std.getDynamicObjectCollection("stdentryentity").get(1).getBoolean("isstddim"));
        // the edit page shows the imported results of the focused insurance type
        out = Scripts.run(host, "open sitbs_sinsurstd " + std.getPkValue(), "in contentpanel show");
        assertTrue(out.contains("dim9201=1, dim9203=1, it9601=31000.00, it9602=5200.00, it9603=8.46, rt9604=1, dim9202=9302 广州}"), out);
    }

    @Test
    void importRefusesATemplateWithRepeatedOrUnknownColumns() {
        FormHost host = host();
        // A repeated D91_registertype column refuses the whole file with a tip naming the column.
        String out = Scripts.run(host, "sheet target/sinsurstd/repeated.xlsx " + KEYS + ",stdentryentity.D91_registertype - STD-X,X,ORG,CN,YL9",
                "import target/sinsurstd/repeated.xlsx");
        assertTrue(out.contains("import repeated.xlsx refused: 模板中存在重复的列：D91_registertype。"), out);
        // An unknown column key is refused too, and neither refused file reaches a save.
        out = Scripts.run(host, "sheet target/sinsurstd/unknown.xlsx number,name,stdentryentity.D99_nothing - STD-X,X,1",
                "import target/sinsurstd/unknown.xlsx");
        assertTrue(out.contains("import unknown.xlsx refused: not in the template: stdentryentity.D99_nothing"), out);
        assertFalse(out.contains("operation save"), out);
    }

    /**
     * Collects the ids of a multi-select base data field in row order.
     */
    private static List<Long> ids(DynamicObject row, String key) {
        List<Long> ids = new ArrayList<>();
        row.getDynamicObjectCollection(key).forEach(sub -> ids.add(sub.getLong("fbasedataid_id")));
        return ids;
    }

    /**
     * Each dimension row holds either base data or an enum value; a zero basedata id means the
     * enum value is taken.
     */
    private static List<Object> dims(DynamicObject rs) {
        List<Object> values = new ArrayList<>();
        rs.getDynamicObjectCollection("dimentryentity").forEach(row -> values.add(row.getLong("basedata") != 0L ? row.get("basedata") : row.get("enum")));
        return values;
    }

    /**
     * Joins the item rows with spaces, taking roundtype for rounding rows and the plain decimal
     * otherwise, as in "31000.00 5200.00 8.46 1".
     */
    private static String items(DynamicObject rs) {
        StringBuilder b = new StringBuilder();
        rs.getDynamicObjectCollection("itementryentity").forEach(row -> b.append(b.length() == 0 ? "" : " ")
                .append("roundtype".equals(row.getString("itemvaltype")) ? row.getString("roundtype") : row.getBigDecimal("itemval").toPlainString()));
        return b.toString();
    }
}
