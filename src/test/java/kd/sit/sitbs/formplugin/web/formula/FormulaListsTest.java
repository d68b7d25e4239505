/*
 * Opens the tax and the social insurance formula lists on the example data and checks the shown
 * name column, column pinning, button visibility and the default of the first common filter. list
 * starts a fresh host for every call, so no list carries state from another, and column reads one
 * rendered cell per shown row.
 */
package kd.sit.sitbs.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;

/** The tax and social insurance formula lists, run from the host on the example data. */
class FormulaListsTest {

    private static ListView list(String line) {
        FormHost host = Scripts.start();
        Scripts.run(host, "data examples/calrule.json", line);
        return (ListView) host.current();
    }

    private static List<String> column(ListView list, int index) {
        // shownRows holds rendered cell texts, so index 2 is the third visible column.
        return list.shownRows.stream().map(r -> r.get(index)).collect(Collectors.toList());
    }

    @Test
    void taxFormulaListShowsItemNamesPinsNumberAndNameAndOpensWithoutOrgDefault() {
        ListView list = list("list sitbs_taxcalformula");
        // Names repeat because several formulas share one tax item.
        assertEquals(List.of("应纳税所得额", "应纳税额", "专项扣除", "专项扣除", "应纳税所得额", "应纳税额", "应纳税额", "减除费用"), column(list, 2));
        List<Boolean> fixed = list.getColumns().stream().map(c -> ((ListColumn) c).isFixed()).collect(Collectors.toList());
        // Only the first two columns are pinned.
        assertEquals(List.of(true, true, false), fixed);
        assertFalse(list.isVisible("versionchangecomparebtn"));
        // An empty default means the list opens with no organization preset in the filter.
        assertEquals("", list.getCommonFilters().get(0).getDefaultValue());
    }

    @Test
    void insuranceFormulaListShowsItemNamesAndHidesItsButtonOnlyOnVersionList() {
        ListView list = list("list sitbs_sinsurformula");
        // The second formula has no item, so its cell renders as an empty string.
        assertEquals(List.of("养老保险个人", ""), column(list, 2));
        assertEquals(2, list.rows.size());
        assertTrue(list.isVisible("baritemap1"));
        // The same button stays visible on the plain list and is hidden only on the version list.
        assertFalse(list("list sitbs_sinsurformula hisPage=versionList").isVisible("baritemap1"));
    }
}
