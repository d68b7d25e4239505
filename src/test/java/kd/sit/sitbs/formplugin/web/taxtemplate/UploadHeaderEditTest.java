/*
 * Checks the header upload of the tax template page, using a one-sheet workbook that the host's
 * sheet command writes. Uploading it with a header line number fills entryentity with one row per
 * non-blank title in that row, then hides the upload panel and shows the mapping panel. The scene
 * and template type decide whether rows link through importfield or exportfield, and whether fixed
 * fields come first. A missing file, a header row with no titles, or a file that is not a workbook
 * leaves the entry empty and the mapping panel hidden.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

/** Uploading the header row of a tax template workbook, from the host, on workbooks made by the host's sheet command. */
class UploadHeaderEditTest {
    /** Row 1 a caption, row 2 empty, row 3 the titles (column 2 blank). */
    private static final String SHEET = "sheet target/taxtemplate/income.xlsx 个税收入数据 - 工号,*姓名,,收入额,*免税收入*,备注,减除费用,证件号码";

    /**
     * Every test loads examples/taxtemplate.json, rewrites the workbook from SHEET and opens a new
     * tax template page, all before its own lines.
     */
    private static FormView open(FormHost host, String... sets) {
        Scripts.run(host, "data examples/taxtemplate.json", SHEET, "open sitbs_taxtemplate");
        Scripts.run(host, sets);
        return host.current();
    }

    /** Each row as "field|taxdisplayname|taxitem id|fieldkey|isexport|ismustinput". */
    private static List<String> rows(FormView v, String field) {
        // Example: the first title gives "工号|工号|0|empnumber|false|false". A row with no linked tax
        // item shows taxitem id 0, and a row with no field key shows an empty fieldkey.
        List<String> out = new ArrayList<>();
        for (DynamicObject r : v.getModel().getEntryEntity("entryentity")) {
            out.add(r.getString(field) + "|" + r.getString("taxdisplayname") + "|" + r.getLong("taxitem.id") + "|"
                    + r.getString("fieldkey") + "|" + r.getBoolean("isexport") + "|" + r.getBoolean("ismustinput"));
        }
        return out;
    }

    @Test
    void importTemplateGetsALinkedRowPerTitleOfTheHeaderRowAndMovesOn() {
        FormHost host = Scripts.start();
        FormView v = open(host, "set headerlinenumber 3");
        assertFalse(v.isVisible("mappingpanel"));
        Scripts.run(host, "upload target/taxtemplate/income.xlsx");
        // Titles keep their sheet order. The blank second column gets no row, the asterisks around
        // 姓名 and 免税收入 are stripped, and a title matched by neither a tax item nor a field gets an
        // empty taxdisplayname.
        assertEquals(List.of("工号|工号|0|empnumber|false|false", "姓名|姓名|0|empname|false|false",
                "收入额|收入额|301||false|false", "免税收入|免税收入|302||false|false",
                // a tax item wins over the tax-file field of the same name; a disabled one is not offered
                "备注|备注|303||false|false", "减除费用||0||false|false", "证件号码|证件号码|0|cardnumber|false|false"),
                rows(v, "importfield"));
        assertFalse(v.isVisible("uploadpanel"));
        assertTrue(v.isVisible("mappingpanel"));
    }

    @Test
    void taxDataExportTemplatePutsTheFixedFieldsFirstAndDropsTheirTitles() {
        FormHost host = Scripts.start();
        FormView v = open(host, "set scene 3", "set templatetype 2", "set headerlinenumber 3",
                "upload target/taxtemplate/income.xlsx");
        // With scene 3 and template type 2, the four fixed fields lead with isexport and
        // ismustinput on. 证件类型 is added although the sheet lacks it, and 工号, 姓名 and 证件号码 are not
        // repeated after the fixed fields. Among the remaining titles, only 免税收入 gets both flags.
        assertEquals(List.of("工号|工号|0|empnumber|true|true", "姓名|姓名|0|empname|true|true",
                "证件类型|证件类型|0|cardtype|true|true", "证件号码|证件号码|0|cardnumber|true|true",
                "收入额|收入额|301||false|false", "免税收入|免税收入|302||true|true",
                "备注|备注|303||false|false", "减除费用||0||false|false"), rows(v, "exportfield"));
        // The must-input cell of row 3 is locked; counting from 0, that is the 证件号码 row.
        assertFalse(v.isEnabled("ismustinput#3"));
        assertTrue(v.isVisible("mappingpanel"));
    }

    @Test
    void noFileAnEmptyHeaderRowOrAFileThatIsNoWorkbookIsRejected() {
        FormHost host = Scripts.start();
        FormView v = open(host, "set scene 4");
        // An upload with no file prints the host's no-file line, then the page's error.
        assertEquals("upload to btnuploadexcel: no file\nerror: 请上传正确的模板\n", Scripts.run(host, "upload"));
        // Row 2 of the workbook is the empty row, so taking it as the header finds no titles and
        // the upload ends cancelled.
        String out = Scripts.run(host, "set headerlinenumber 2", "upload target/taxtemplate/income.xlsx");
        assertTrue(out.endsWith("error: 请上传正确的模板\nupload cancelled\n"), out);
        // A JSON file is no workbook. The KDBizException thrown for it reaches the host's run,
        // which prints it as "error:" followed by the exception's simple name and message.
        out = Scripts.run(host, "set headerlinenumber 3", "upload examples/taxtemplate.json");
        assertTrue(out.contains("error: KDBizException: "), out);
        // None of the three failed attempts added a row or showed the mapping panel.
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
        assertFalse(v.isVisible("mappingpanel"));
    }
}
