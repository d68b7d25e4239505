/*
 * Plug-in tests that drive pages through script lines on the host and then check the resulting
 * view. Each test calls Scripts.start, which resets the host and reloads examples/seed.json, so no
 * state carries over between tests. "open" shows an edit page, "list" shows a list page, and "set"
 * changes a field. Options such as appId, checkRightAppId and hisPage pick the app context or the
 * page variant being tested.
 */
package kd.sit.sitbs.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import host.Store;
import kd.bos.filter.FilterColumn;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The first plug-ins, run from the host on the example data. */
class BaseSettingsPagesTest {

    /**
     * The new record gets seed defaults (country 1000001, currency 人民币), and precision is shown
     * and required only while the data type calls for it.
     */
    @Test
    void attributePrecisionFollowsDataTypeAndNewRecordGetsDefaults() {
        FormHost host = Scripts.start();
        Scripts.run(host, "open sitbs_insuranceprop checkRightAppId=sitbs");
        FormView v = host.current();
        assertFalse(v.isVisible("dataprecision"));
        assertEquals(1000001L, v.getModel().getDataEntity().getLong("country.id"));
        assertEquals("人民币", v.getModel().getDataEntity().getString("currency.name"));
        Scripts.run(host, "set datatype 1010", "set dataprecision 2");
        assertTrue(v.isVisible("dataprecision"));
        assertTrue(v.isMustInput("dataprecision"));
        // Switching to 1020 hides the precision, drops its required mark and clears its value.
        Scripts.run(host, "set datatype 1020");
        assertFalse(v.isVisible("dataprecision"));
        assertFalse(v.isMustInput("dataprecision"));
        assertNull(v.getModel().getValue("dataprecision"));
        // a type other than number or amount leaves the hidden precision optional
        Store.get().loadJson("{\"sitbs_datatype\": [{\"id\": 1030, \"number\": \"TXT\", \"name\": \"文本\", \"status\": \"C\"}]}");
        Scripts.run(host, "set datatype 1030");
        assertFalse(v.isMustInput("dataprecision"));
    }

    /**
     * Opening the scheme under appId hkbs gives HKD and country 1000002 instead of the sitbs
     * defaults.
     */
    @Test
    void schemeFromAnotherAppGetsThatAppsCountry() {
        FormHost host = Scripts.start();
        Scripts.run(host, "open sitbs_sinsurscheme appId=hkbs checkRightAppId=hkbs");
        assertEquals("HKD", host.current().getModel().getDataEntity().getString("currency.number"));
        assertEquals(1000002L, host.current().getModel().getDataEntity().getLong("country.id"));
    }

    /**
     * Under hkbs the list shows one of the two seeded schemes, and the country column (index 2)
     * can no longer be filtered. Under sitbs both rows and both common filters come back.
     */
    @Test
    void schemeListFromAnotherAppIsLimitedToItsCountry() {
        FormHost host = Scripts.start();
        Scripts.run(host, "list sitbs_sinsurscheme appId=hkbs checkRightAppId=hkbs");
        ListView list = (ListView) host.current();
        assertEquals(1, list.rows.size());
        IListColumn country = list.getColumns().get(2);
        assertFalse(country.isColumnFilter());
        assertFalse(country.isColumnOrderAndFilter());
        assertEquals(List.of("name"), list.getCommonFilters().stream().map(FilterColumn::getFieldName).toList());
        assertEquals(List.of("number"), list.getSchemeFilters().stream().map(FilterColumn::getFieldName).toList());
        Scripts.run(host, "list sitbs_sinsurscheme appId=sitbs checkRightAppId=sitbs");
        ListView all = (ListView) host.current();
        assertEquals(2, all.rows.size());
        assertTrue(all.getColumns().get(2).isColumnFilter());
        assertEquals(2, all.getCommonFilters().size());
    }

    /**
     * The insert button is reported as hidden in the printed output, and the versionList variant
     * drops the description column.
     */
    @Test
    void standardListHidesInsertButtonAndVersionListDropsDescription() {
        FormHost host = Scripts.start();
        String out = Scripts.run(host, "list sitbs_sinsurstd");
        assertTrue(out.contains("hidden: insertdatabtn"));
        assertTrue(out.contains("| 深圳"), out);
        Scripts.run(host, "list sitbs_sinsurstd hisPage=versionList");
        List<IListColumn> columns = ((ListView) host.current()).getColumns();
        assertTrue(columns.stream().noneMatch(c -> "description".equals(c.getListFieldKey())));
    }

    /**
     * The reviseVersion variant has one column fewer than the plain list (3 against 4) and hides
     * the compare button.
     */
    @Test
    void configurationVersionPagesLoseCompareButtonAndOperationColumn() {
        FormHost host = Scripts.start();
        Scripts.run(host, "list sitbs_sinsurstdcfg");
        assertEquals(4, ((ListView) host.current()).getColumns().size());
        Scripts.run(host, "list sitbs_sinsurstdcfg hisPage=reviseVersion");
        ListView list = (ListView) host.current();
        assertEquals(3, list.getColumns().size());
        assertFalse(list.isVisible("btlhiscompare"));
    }

    /**
     * Record 50's card must list name, number, effective date, data status and usage status in
     * exactly this order, one per line.
     */
    @Test
    void summaryCardShowsFieldsInOrder() {
        FormHost host = Scripts.start();
        String out = Scripts.run(host, "open sitbs_sinsurstdsummary 50");
        assertTrue(out.contains("text of summarycard: 名称: 深圳标准\n编码: STD-01\n生效日期: 2024-01-01\n数据状态: 已审核\n使用状态: 可用"), out);
    }

    /**
     * The list opens with no default in its first common filter, yet the org lookup offers only
     * one org.
     */
    @Test
    void welfarePayerListOpensWithoutOrgDefaultAndScopesOrgLookup() {
        FormHost host = Scripts.start();
        Scripts.run(host, "list sitbs_welfarepayer");
        ListView list = (ListView) host.current();
        assertEquals(2, list.rows.size());
        assertNull(list.getCommonFilters().get(0).getDefaultValue());
        assertEquals(1, list.f7("org.name", -1).size());
    }
}
