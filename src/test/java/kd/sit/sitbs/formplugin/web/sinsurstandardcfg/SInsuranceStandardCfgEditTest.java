/*
 * Drives the standard configuration edit page on sinsurstdcfg.json: preset dimensions, the
 * insurance type field and its lookup, the item and dimension pickers, and per-row locking of
 * entry fields. open loads the data again and runs the lines, returning the page left current,
 * while ids and type read entry and header base data ids from its model. Per-cell locking is read
 * from the view's enabled map, keyed by field name and row index.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandardcfg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** The standard configuration page, run from the host on the example data. */
class SInsuranceStandardCfgEditTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test has its own host.
     */
    private final FormHost host = Scripts.start();

    private FormView open(String... lines) {
        Scripts.run(host, "data examples/sinsurstdcfg.json");
        Scripts.run(host, lines);
        return host.current();
    }

    /**
     * Reads one base data id from every row of an entry, in row order.
     */
    private static List<Long> ids(FormView v, String entry, String field) {
        return v.getModel().getEntryEntity(entry).stream().map(r -> r.getLong(field + ".id")).toList();
    }

    private static long type(FormView v) {
        return v.getModel().getDataEntity().getLong("insurtype.id");
    }

    @Test
    void newChinaConfigurationGetsPresetDimensionsAndTipPanelShowsOnlyWhenSwitchedOff() {
        // A new China configuration starts with dimensions 1010 and 1020 and is still marked
        // unchanged.
        FormView v = open("open sitbs_sinsurstdcfg");
        assertEquals(List.of(1010L, 1020L), ids(v, "dentryentity", "sinsurstddim"));
        assertFalse(v.getModel().isDataChanged());
        // The tip panel appears only once the switch is turned off, not on the initial value.
        assertFalse(v.isVisible("payinmultipleareatipsflex"));
        Scripts.run(host, "set ispayinmultiplearea true");
        assertFalse(v.isVisible("payinmultipleareatipsflex"));
        Scripts.run(host, "set ispayinmultiplearea false");
        assertTrue(v.isVisible("payinmultipleareatipsflex"));
    }

    @Test
    void insuranceTypeIsLockedOnceSavedAndOnHistoryPages() {
        // The type is editable on a new bill and locked once saved; on a version history page the
        // number is locked too.
        assertTrue(open("open sitbs_sinsurstdcfg").isEnabled("insurtype"));
        FormView saved = open("open sitbs_sinsurstdcfg 7701");
        assertFalse(saved.isEnabled("insurtype"));
        assertTrue(saved.isEnabled("number"));
        assertFalse(open("open sitbs_sinsurstdcfg 7701 hisPage=version").isEnabled("number"));
    }

    @Test
    void insuranceTypeLookupOffersEnabledAuditedTypesOfTheCountry() {
        FormView v = open("open sitbs_sinsurstdcfg");
        // The lookup offers nine types of the country, in id order.
        assertEquals(List.of(1001L, 1002L, 1003L, 1004L, 1005L, 1006L, 7401L, 7402L, 7403L), v.f7("insurtype", -1).stream().map(r -> r.getLong("id")).toList());
    }

    @Test
    void typeUsedByAnotherConfigurationIsRefusedAndThePreviousTypeKept() {
        // 7401 is used by another configuration of the same country, so the pick is refused with a
        // tip and 7402 stays, with no confirm even though an item row exists.
        FormView v = open("open sitbs_sinsurstdcfg", "set insurtype 7402", "click addsinsuritem", "pick 7604",
                "set insurtype 7401");
        assertTrue(v.notifications.contains("tip: 险种“养老保险”已在同一国家/地区的标准配置“养老保险配置”中使用，请重新选择。"));
        assertEquals(7402L, type(v));
        assertNull(v.confirm);
        // the configuration's own version chain does not count
        FormView own = open("open sitbs_sinsurstdcfg 7701", "set insurtype 7403", "answer yes", "set insurtype 7401");
        assertEquals(7401L, type(own));
        assertTrue(own.notifications.stream().noneMatch(n -> n.startsWith("tip")));
    }

    @Test
    void changingTypeWithItemsAsksAndCancelRestoresTheOldType() {
        // Changing the type while items exist raises a confirm.
        FormView v = open("open sitbs_sinsurstdcfg", "set insurtype 7402", "click addsinsuritem", "pick 7604",
                "set insurtype 7403");
        assertNotNull(v.confirm);
        // Answering no restores 7402 and its item 7604; answering yes takes 7403 and empties the
        // item rows.
        Scripts.run(host, "answer no");
        assertEquals(7402L, type(v));
        assertEquals(List.of(7604L), ids(v, "rentryentity", "insuritem"));
        Scripts.run(host, "set insurtype 7403", "answer yes");
        assertEquals(7403L, type(v));
        assertTrue(v.getModel().getEntryEntity("rentryentity").isEmpty());
    }

    @Test
    void importingItemsNeedsATypeAndThePickRebuildsTheRows() {
        // Without a type the operation posts a tip and opens no form.
        FormView v = open("open sitbs_sinsurstdcfg", "op addsinsuritem");
        assertTrue(v.notifications.contains("tip: 请先选择险种。"));
        assertTrue(v.shownForms.isEmpty());
        // On 7701 the picker preselects the current items 7601 and 7602.
        FormView saved = open("open sitbs_sinsurstdcfg 7701", "click addsinsuritem");
        ListShowParameter picker = (ListShowParameter) saved.openChild();
        assertEquals("sitbp_allowreturnnullf7", picker.getFormId());
        assertArrayEquals(new Object[]{7601L, 7602L}, picker.getSelectedRows());
        // Picking 7602 and 7603 replaces the rows: 7602 keeps its values and data source C, so its
        // calrule is not locked, while 7603 gets 1, A and an empty rule.
        Scripts.run(host, "pick 7602 7603");
        assertEquals(List.of(7602L, 7603L), ids(saved, "rentryentity", "insuritem"));
        assertNull(saved.enabled.get("calrule#0"));
        DynamicObject kept = saved.getModel().getEntryEntity("rentryentity").get(0);
        DynamicObject added = saved.getModel().getEntryEntity("rentryentity").get(1);
        assertEquals(List.of("0", "C", "基数*比例"), List.of(kept.getString("isuseroundtype"), kept.getString("datasrc"), kept.getString("calrule")));
        assertEquals(List.of("1", "A", ""), List.of(added.getString("isuseroundtype"), added.getString("datasrc"), added.getString("calrule")));
        // An empty pick clears every item row.
        Scripts.run(host, "click addsinsuritem", "pick");
        assertTrue(saved.getModel().getEntryEntity("rentryentity").isEmpty());
    }

    @Test
    void pickedDimensionsReplaceTheDimensionRows() {
        // The picker preselects 1010 and 1020, and the pick replaces the rows in pick order, with
        // an empty paramtype on row 1.
        FormView v = open("open sitbs_sinsurstdcfg 7701", "click addstddim");
        assertArrayEquals(new Object[]{1010L, 1020L}, ((ListShowParameter) v.openChild()).getSelectedRows());
        Scripts.run(host, "pick 7201 1010");
        assertEquals(List.of(7201L, 1010L), ids(v, "dentryentity", "sinsurstddim"));
        assertEquals("", v.getModel().getEntryEntity("dentryentity").get(1).getString("paramtype"));
    }

    @Test
    void calruleIsLockedWhereDataSourceIsNotCAndDatasrcFollowsRowMoves() {
        // Row 0 has a data source other than C, so its calrule is locked; row 1 has no lock set.
        FormView v = open("open sitbs_sinsurstdcfg 7701");
        assertEquals(Boolean.FALSE, v.enabled.get("calrule#0"));
        assertNull(v.enabled.get("calrule#1"));
        // Moving row 1 up moves the datasrc locks with it: open on the new first row and locked on
        // the second, and after the first row is deleted the remaining row is locked.
        Scripts.run(host, "selectrows rentryentity 1", "click moveentryup");
        assertEquals(List.of(7602L, 7601L), ids(v, "rentryentity", "insuritem"));
        assertEquals(List.of(true, false), List.of(v.enabled.get("datasrc#0"), v.enabled.get("datasrc#1")));
        Scripts.run(host, "selectrows rentryentity 0", "click delsinsuritem");
        assertEquals(Boolean.FALSE, v.enabled.get("datasrc#0"));
    }

    @Test
    void baseTypeIsClearedWhenParameterTypeIsNotB() {
        // basetype stays while paramtype is B and is cleared to empty once row 0's paramtype
        // becomes A.
        FormView v = open("open sitbs_sinsurstdcfg 7701", "set basetype 2 1", "set paramtype B 1");
        assertEquals("2", v.getModel().getValue("basetype", 1));
        Scripts.run(host, "set paramtype A 0");
        assertEquals("", v.getModel().getValue("basetype", 0));
    }

    @Test
    void saveLikeOperationsCarryTheDetailViewOption() {
        // The page adds is_detail_view with the value "true" to the option passed to submit.
        FormView v = open("open sitbs_sinsurstdcfg 7701");
        OperateOption option = OperateOption.create();
        v.invokeOperation("submit", option);
        assertEquals("true", option.getVariableValue("is_detail_view"));
    }
}
