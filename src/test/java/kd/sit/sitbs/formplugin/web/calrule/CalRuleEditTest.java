/*
 * Drives the tax calculation rule edit page through scripted host commands and checks field
 * locking, lookups, confirmations and formula entry handling against the example rule data. Each
 * test calls open, which starts a new host from the no-category configuration, loads the example
 * data and runs the given lines, then returns the current view. The static host is shared by every
 * helper, so later Scripts.run calls in a test act on the host the latest open created. data and
 * rows read the page model directly, so assertions see values rather than rendered text.
 */
package kd.sit.sitbs.formplugin.web.calrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import host.Store;
import host.Values;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** The tax calculation rule page, run from the host on the example data. */
class CalRuleEditTest {

    /**
     * Replaced on every call to open, so a test must call open before any Scripts.run; a test that
     * reopens works on the new host from then on.
     */
    private static FormHost host;

    /**
     * The example data is loaded before the caller's lines so that commands such as "open
     * sitbs_calrule 1101" find existing records.
     */
    private static FormView open(String... lines) {
        host = Scripts.start("calrule-nocategory.json");
        Scripts.run(host, "data examples/calrule.json");
        Scripts.run(host, lines);
        return host.current();
    }

    private static DynamicObject data(FormView v) {
        return v.getModel().getDataEntity();
    }

    /**
     * Reads one field from each calruleitementry row in row order, so a list comparison checks
     * both the values and their sequence.
     */
    private static List<Long> rows(FormView v, String field) {
        return data(v).getDynamicObjectCollection("calruleitementry").stream()
                .map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    @Test
    void countryFieldsFollowCountryPermissionAndAreLocked() {
        // A new rule opened under appId sitbs gets its country type, country and currency filled
        // in without user input.
        FormView v = open("open sitbs_calrule appId=sitbs");
        assertEquals("1", data(v).getString("countrytype"));
        assertEquals(1000001L, data(v).getLong("country.id"));
        assertEquals(1L, data(v).getLong("currency.id"));
        // One assertFalse over the OR fails if any single one of the three fields is editable.
        assertFalse(v.isEnabled("country") || v.isEnabled("currency") || v.isEnabled("countrytype"));
        // Filling these defaults must not count as a user change of the model.
        assertFalse(v.getModel().isDataChanged());
        Scripts.run(host, "open sitbs_calrule");
        assertEquals(1000001L, data(host.current()).getLong("country.id"));
        // Under hkbs the page is expected to leave both fields empty and raise exactly one error
        // notification about missing country data permission.
        Scripts.run(host, "open sitbs_calrule appId=hkbs");
        v = host.current();
        assertNull(data(v).get("country"));
        assertNull(data(v).get("currency"));
        assertEquals(List.of("error: 无当前国家/地区业务数据权限，请联系管理员。"), v.notifications);
    }

    @Test
    void categoryLockedOnAuditedOrOldVersionsAndVersionPageCopiesCurrentVersion() {
        // Per the test name, 1103 and 1102 stand for an audited rule and an older version, and
        // both must lock taxcategory while 1101 leaves it open.
        FormView v = open("open sitbs_calrule 1101 appId=sitbs");
        assertTrue(v.isEnabled("taxcategory"));
        Scripts.run(host, "open sitbs_calrule 1103 appId=sitbs");
        assertFalse(host.current().isEnabled("taxcategory"));
        Scripts.run(host, "open sitbs_calrule 1102 appId=sitbs");
        assertFalse(host.current().isEnabled("taxcategory"));
        assertEquals(100001L, data(host.current()).getLong("createorg.id"));
        // The version page shows createorg 100000 rather than the 100001 that record 1102 showed,
        // and locks the field.
        Scripts.run(host, "open sitbs_calrule 1102 appId=sitbs hisPage=version");
        v = host.current();
        assertEquals(100000L, data(v).getLong("createorg.id"));
        assertFalse(v.isEnabled("createorg"));
        // the current version of its own family does not count as another rule of the category
        Scripts.run(host, "set taxcategory 705", "answer yes", "set taxcategory 701");
        assertEquals(701L, data(v).getLong("taxcategory.id"));
        // The second argument makes a failure print all collected notifications.
        assertTrue(v.notifications.stream().noneMatch(n -> n.startsWith("error")), v.notifications.toString());
    }

    @Test
    void disableButtonHiddenOnlyWhenViewedFromTaxTask() {
        // The tax task page is opened first so it becomes the rule page's parent; bar_disable is
        // hidden only when VIEW status and that parent come together, and each later open drops
        // one of the two conditions.
        FormView v = open("open itc_taxtask", "open sitbs_calrule 1101 appId=sitbs status=VIEW parent=itc_taxtask");
        assertFalse(v.isVisible("bar_disable"));
        Scripts.run(host, "open sitbs_calrule 1101 appId=sitbs parent=itc_taxtask");
        assertTrue(host.current().isVisible("bar_disable"));
        Scripts.run(host, "open sitbs_calrule 1101 appId=sitbs status=VIEW");
        assertTrue(host.current().isVisible("bar_disable"));
    }

    @Test
    void categoryLookupOffersAuditedCategoriesOfTheCountryAndRefusesOnesUsedInTheOrg() {
        FormView v = open("open sitbs_calrule 1101 appId=sitbs");
        // f7 with -1 returns the lookup's offered rows; the expected order is 701, 702, 705.
        assertEquals(List.of(701L, 702L, 705L), v.f7("taxcategory", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The pick of 702 is refused, so the category stays 701 and the first notification
        // explains why.
        Scripts.run(host, "pick 702");
        assertEquals(701L, data(v).getLong("taxcategory.id"));
        assertEquals("error: 经营所得在当前生效日期内，创建组织集团下已经存在计算规则。", v.notifications.get(0));
        // With no country the lookup returns null and a second error is added, which is why index
        // 1 is checked.
        Scripts.run(host, "set country null");
        assertNull(v.f7("taxcategory", -1));
        assertEquals("error: 请先选择指定国家/地区。", v.notifications.get(1));
    }

    @Test
    void categoryChangeAsksBeforeClearingFormulas() {
        // Picking 705 over an existing 701 raises a confirmation first; confirm[0] holds its text.
        FormView v = open("open sitbs_calrule 1101 appId=sitbs", "f7 taxcategory", "pick 705");
        assertTrue(v.confirm[0].toString().startsWith("个税种类变更"));
        // Answering no keeps both the old category and both formula rows.
        Scripts.run(host, "answer no");
        assertEquals(701L, data(v).getLong("taxcategory.id"));
        assertEquals(List.of(901L, 902L), rows(v, "formula.id"));
        Scripts.run(host, "f7 taxcategory", "pick 705", "answer yes");
        assertEquals(705L, data(v).getLong("taxcategory.id"));
        assertEquals(List.of(), rows(v, "formula.id"));
        // Scripts.run returns the whole script output as text, so one string holds both the
        // formula-required error and the save cancellation.
        String out = Scripts.run(host, "op save");
        assertTrue(out.contains("error: 请选择个税计算公式。") && out.contains("operation save cancelled"), out);
        // with no category before, cancel leaves the category empty and the formulas in place
        v = open("open sitbs_calrule 1104 appId=sitbs", "f7 taxcategory", "pick 705", "answer no");
        assertNull(data(v).get("taxcategory"));
        assertEquals(List.of(901L), rows(v, "formula.id"));
    }

    @Test
    void dateChangeAsksAndSwallowsTheNextOperationUntilAnswered() {
        // The date change raises a confirmation that blocks the page until answered.
        FormView v = open("open sitbs_calrule 1101 appId=sitbs", "set bsed 2025-06-01");
        assertTrue(v.confirm[0].toString().startsWith("生效日期变更"));
        // While the question is open, save is swallowed as cancelled, and the stored record still
        // has its old date.
        assertTrue(Scripts.run(host, "op save").contains("operation save cancelled"));
        assertEquals("2025-01-01", Values.text(Store.get().load("sitbs_calrule", 1101L).get("bsed")));
        Scripts.run(host, "answer no");
        assertEquals("2025-01-01", Values.text(data(v).get("bsed")));
        assertEquals(2, rows(v, "formula.id").size());
        // Answering yes applies the new date and empties the formula entry.
        Scripts.run(host, "set bsed 2025-06-01", "answer yes");
        assertEquals("2025-06-01", Values.text(data(v).get("bsed")));
        assertEquals(0, rows(v, "formula.id").size());
    }

    @Test
    void addFormulaOpensFilteredPickerAndMergesPassingFormulas() {
        // On a new rule the button checks the category before the date, so each run adds one error
        // in that order.
        FormView v = open("open sitbs_calrule appId=sitbs", "item advcontoolbarap addformula");
        assertEquals("error: 请先选择个税种类。", v.notifications.get(0));
        Scripts.run(host, "set taxcategory 705", "item advcontoolbarap addformula");
        assertEquals("error: 请先选择生效日期。", v.notifications.get(1));
        v = open("open sitbs_calrule 1101 appId=sitbs", "item advcontoolbarap addformula");
        // On 1101 the button opens a multi-select list picker; its filters are replayed against
        // Store to see exactly which formulas it offers.
        ListShowParameter picker = (ListShowParameter) v.openChild();
        assertTrue(picker.isMultiSelect());
        List<Object> offered = Store.get().query("sitbs_taxcalformula",
                picker.getListFilterParameter().all().toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(901L, 902L, 903L, 904L, 905L, 908L), offered);
        // A pick containing any row outside the offered set is refused with this message.
        assertEquals("refused: row 907 is not offered\n", Scripts.run(host, "pick 901 907"));
        Scripts.run(host, "pick 901 903 904 905 908");
        // Of the five picked, only 908 is added after the existing 901 and 902.
        assertEquals(List.of(901L, 902L, 908L), rows(v, "formula.id"));
        assertEquals(List.of(801L, 802L, 804L), rows(v, "taxitem.id"));
        // calindex is renumbered from 1 along the row order.
        assertEquals(List.of(1L, 2L, 3L), rows(v, "calindex"));
        // The summary counts four formulas though five were picked: 901 is already in the entry
        // and appears neither in the count nor in the reasons.
        assertEquals("共添加4个公式，1个添加成功，3个添加失败。", v.confirm[0]);
        // Reasons are joined with CRLF: F03 and F04 share a tax item that several picked formulas
        // map to, and F05's tax item already has a formula in the entry.
        assertEquals("F03:个税项目(专项扣除)有多个对应的公式，无法添加。\r\nF04:个税项目(专项扣除)有多个对应的公式，无法添加。\r\n"
                + "F05:个税项目(应纳税所得额)已在分录中存在公式，无法添加。\r\n", v.confirm[1]);
    }

    @Test
    void moveTakesOneSelectedRowToTheReturnedPlaceAndCalIndexFollowsSeq() {
        // Move needs exactly one selected row: none gives a tip, two give another tip.
        FormView v = open("open sitbs_calrule 1101 appId=sitbs", "item advcontoolbarap addformula", "pick 908",
                "item advcontoolbarap move");
        assertEquals("tip: 请选择要操作的数据。", v.notifications.get(0));
        Scripts.run(host, "selectrows calruleitementry 0 1", "item advcontoolbarap move");
        assertEquals("tip: 只能选择一条记录。", v.notifications.get(1));
        Scripts.run(host, "selectrows calruleitementry 2", "item advcontoolbarap move");
        // The move dialog gets max 3, the current row count.
        assertEquals("3", v.openChild().getCustomParams().get("max"));
        // The returned rownumber is 1-based, so 908 goes to the top and calindex is renumbered to
        // follow.
        Scripts.run(host, "return {\"rownumber\": 1, \"clickStatus\": \"ok\"}");
        assertEquals(List.of(908L, 901L, 902L), rows(v, "formula.id"));
        assertEquals(List.of(1L, 2L, 3L), rows(v, "calindex"));
        // A rownumber of 9 is beyond max, and the row is expected to end up last.
        Scripts.run(host, "selectrows calruleitementry 0", "item advcontoolbarap move", "return {\"rownumber\": 9, \"clickStatus\": \"ok\"}");
        assertEquals(List.of(901L, 902L, 908L), rows(v, "formula.id"));
        // The selection from the previous step still holds; a cancel result leaves the order
        // unchanged, then deleting row 0 renumbers calindex to 1 and 2.
        Scripts.run(host, "item advcontoolbarap move", "return {\"rownumber\": 1, \"clickStatus\": \"cancel\"}", "delrow calruleitementry 0");
        assertEquals(List.of(902L, 908L), rows(v, "formula.id"));
        assertEquals(List.of(1L, 2L), rows(v, "calindex"));
    }

    @Test
    void viewFormulaOpensTheCurrentRowsFormulaAndPresetRulesCannotChange() {
        // viewformula opens the formula form for the selected row 1, whose formula is 902, with
        // the formula's name as caption.
        FormView v = open("open sitbs_calrule 1101 appId=sitbs", "selectrows calruleitementry 1", "op viewformula");
        BaseShowParameter shown = (BaseShowParameter) v.openChild();
        assertEquals("sitbs_taxcalformula", shown.getFormId());
        assertEquals(902L, shown.getPkId());
        assertEquals("税额公式", shown.getCaption());
        Scripts.run(host, "op change");
        assertFalse(v.isEnabled("taxcategory"));
        // Rule 1103 is treated as preset data, so change is refused with a single error.
        v = open("open sitbs_calrule 1103 appId=sitbs", "op change");
        assertEquals(List.of("error: 预置数据不允许修改。"), v.notifications);
    }
}
