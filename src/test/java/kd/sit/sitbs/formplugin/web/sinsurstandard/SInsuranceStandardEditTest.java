/*
 * Drives the social insurance standard edit page, whose tree lists insurance types and whose
 * contentpanel child page holds the result grid of the focused type. The helpers read that tree,
 * the child grid and its columns, and the per-page cache that SocInsuranceStandardService keeps
 * under the page id. Each test runs script steps and then checks that tree, grid, cache and stored
 * bills agree. open loads the example data again before every page it opens, so a test can open
 * several pages in a row.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardInsurDimDTO;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/** The standard's edit page with its insurance-type tree and result grid, run from the host on the example data. */
class SInsuranceStandardEditTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * host.
     */
    private final FormHost host = Scripts.start();

    /**
     * Data is loaded before the script lines, and the page left current by the last line is
     * returned.
     */
    private FormView open(String... lines) {
        Scripts.run(host, "data examples/sinsurstd.json");
        Scripts.run(host, lines);
        return host.current();
    }

    /**
     * Node ids come back as strings in the tree's own order, which the move checks depend on.
     */
    private static List<String> nodes(FormView v) {
        return ((TreeView) v.getControl("insurtypetreeview")).getNodes().stream().map(n -> n.getId()).toList();
    }

    /**
     * The focused node is the type whose grid contentpanel is showing.
     */
    private static String focus(FormView v) {
        return ((TreeView) v.getControl("insurtypetreeview")).getTreeState().getFocusNodeId();
    }

    /**
     * The grid lives in a separate child page; it is null when no type is focused, as the bill
     * reached by op first shows.
     */
    private static FormView grid(FormView v) {
        return v.containers.get("contentpanel");
    }

    private static List<DynamicObject> rows(FormView v) {
        return grid(v).getModel().getEntryEntity("entryentity");
    }

    /**
     * The grid's entry type is rebuilt for each focused type, so a column exists only when that
     * type's configuration adds the property.
     */
    private static boolean column(FormView v, String key) {
        return grid(v).getModel().getEntryEntity("entryentity").getDynamicObjectType().getProperty(key) != null;
    }

    /**
     * Reads one type's cached DTO, so a test can check that the cache keeps step with the grid.
     */
    private static StandardInsurDimDTO cached(FormView v, long insurTypeId) {
        return SocInsuranceStandardService.getStandardDimCollDTOFromCache(v.getPageId()).getStandardInsurDimDTOMap().get(insurTypeId);
    }

    /**
     * Ids of a multi-select base data field are read through its fbasedataid_id column.
     */
    private static List<Long> subIds(DynamicObject row, String key) {
        return row.getDynamicObjectCollection(key).stream().map(r -> r.getLong("fbasedataid_id")).toList();
    }

    @Test
    void newStandardShowsConfiguredDefaultTypesAndTheGridOfTheClickedOne() {
        FormView v = open("open sitbs_sinsurstd");
        // A new standard lists the four default types and builds the first type's grid straight
        // away, with its item and rounding columns.
        assertEquals(List.of("1001", "1002", "1003", "1006"), nodes(v));
        assertTrue(column(v, "it1201") && column(v, "it1203") && column(v, "rt1205"));
        // Clicking 1002 swaps the columns for that type's own items.
        Scripts.run(host, "node 1002");
        assertTrue(column(v, "it1211") && !column(v, "it1201"));
        // Type 1006 shows the empty panel instead of the grid.
        Scripts.run(host, "node 1006");
        assertTrue(v.isVisible("nullpage"));
        assertFalse(v.isVisible("fullpage"));
        // Saved bill 1401 shows its two types and two rows with dim1010 values 1 and 2; compareTo
        // checks 30000 without regard to scale.
        FormView saved = open("open sitbs_sinsurstd 1401");
        assertEquals(List.of("1001", "1002"), nodes(saved));
        assertEquals(List.of("1", "2"), rows(saved).stream().map(r -> r.getString("dim1010")).toList());
        assertEquals(0, new BigDecimal("30000").compareTo(rows(saved).get(0).getBigDecimal("it1201")));
    }

    @Test
    void saveWritesOneRowPerTypeAndTheResultsAndTheReopenedPageShowsThem() {
        // Values entered for 1001 and 1002 go through the grid, then save writes one entry for
        // every listed type, 1003 and 1006 included though never edited.
        FormView v = open("open sitbs_sinsurstd", "set number N1", "op addline", "in contentpanel set it1201 30000 0",
                "in contentpanel set rt1205 2 0", "node 1002", "op addline", "in contentpanel set it1211 20000 0", "op save");
        Object id = v.getModel().getDataEntity().getPkValue();
        DynamicObject stored = Store.get().load("sitbs_sinsurstd", id);
        List<DynamicObject> entries = stored.getDynamicObjectCollection("stdentryentity");
        assertEquals(List.of(1001L, 1002L, 1003L, 1006L), entries.stream().map(r -> r.getLong("insurtype.id")).toList());
        // The first result of 1001 is its own sitbs_stddimrs bill, whose first item row holds
        // 30000 and whose fourth holds rounding 2.
        Long result = subIds(entries.get(0), "mulstddimrs").get(0);
        List<DynamicObject> items = Store.get().load("sitbs_stddimrs", result).getDynamicObjectCollection("itementryentity");
        assertEquals(0, new BigDecimal("30000").compareTo(items.get(0).getBigDecimal("itemval")));
        assertEquals("2", items.get(3).getString("roundtype"));
        assertEquals(1, subIds(entries.get(1), "mulstddimrs").size());
        // Closing the page clears its cache entry.
        Scripts.run(host, "close");
        assertNull(HRAppCache.get("insur_type_cache_key" + v.getPageId()).get("insur_type_cache_key", StandardDimCollDTO.class));
        // Reopening shows the stored result as a grid row whose id equals the result id.
        FormView again = open("open sitbs_sinsurstd " + id);
        assertEquals(List.of(result), rows(again).stream().map(r -> r.getLong("id")).toList());
        assertEquals("2", rows(again).get(0).getString("rt1205"));
        // Deleting that row and saving also deletes the result bill from the store.
        Scripts.run(host, "in contentpanel selectrows entryentity 0", "op delline", "op save");
        assertNull(Store.get().load("sitbs_stddimrs", result));
        // A saved copy of 1401 gets its own results: 1501 is not in the copy's list and still
        // exists for the original.
        FormView copy = open("open sitbs_sinsurstd 1401 copy=true", "op save");
        DynamicObject copied = Store.get().load("sitbs_sinsurstd", copy.getModel().getDataEntity().getPkValue());
        assertFalse(subIds(copied.getDynamicObjectCollection("stdentryentity").get(0), "mulstddimrs").contains(1501L));
        assertNotNull(Store.get().load("sitbs_stddimrs", 1501L));
    }

    @Test
    void typesAreAddedOnceMovedAndTheFocusedOneDeleted() {
        // addinsurtype opens a multi-select list of sitbs_welfaretype.
        FormView v = open("open sitbs_sinsurstd 1401", "node 1002", "click addinsurtype");
        ListShowParameter list = (ListShowParameter) v.openChild();
        assertTrue(list.isMultiSelect() && "sitbs_welfaretype".equals(list.getBillFormId()));
        // Picking 1007 together with the existing 1002 appends only 1007, and focus stays on 1002.
        Scripts.run(host, "pick 1007 1002");
        assertEquals(List.of("1001", "1002", "1007"), nodes(v));
        assertEquals("1002", focus(v));
        String child = grid(v).getPageId();
        // refresh_page builds the child grid again under a new page id.
        Scripts.run(host, "click refresh_page");
        assertNotEquals(child, grid(v).getPageId());
        // Delete removes the focused 1002; adding a line under 1007 leaves the two cached results
        // of 1001 untouched.
        Scripts.run(host, "click delinsurtype");
        assertEquals(List.of("1001", "1007"), nodes(v));
        Scripts.run(host, "node 1007", "op addline");
        assertEquals(2, cached(v, 1001L).getStdDimRsIdAndResultMap().size());
        // moveup swaps the focused 1007 with the node before it; further moves past either end
        // change nothing, so up, down, down ends back at 1001, 1007.
        Scripts.run(host, "click moveup");
        assertEquals(List.of("1007", "1001"), nodes(v));
        Scripts.run(host, "click moveup", "click movedown", "click movedown");
        assertEquals(List.of("1001", "1007"), nodes(v));
        // Two deletes empty the tree and show the empty panel; a third has no focused node and
        // only posts a tip.
        Scripts.run(host, "click delinsurtype", "click delinsurtype");
        assertTrue(nodes(v).isEmpty() && v.isVisible("nullpage"));
        Scripts.run(host, "click delinsurtype");
        assertEquals("tip: 请选择要删除的险种。", v.notifications.get(v.notifications.size() - 1));
    }

    @Test
    void dimensionPickOffersTheConfiguredKeepsFiveWithDistinctFieldsAndRebuildsTheGrid() {
        // With the switch on for type 1002, only dimension 1010 is offered.
        FormView v = open("open sitbs_sinsurstd 1401", "node 1002", "set isstddimdy true");
        assertEquals(List.of(1010L), v.f7("mulstddimdy", -1).stream().map(DynamicObject::getPkValue).toList());
        // The dimension lookup for 1001 preselects its current dimension 1010.
        Scripts.run(host, "set isstddimdy false", "node 1001", "f7 mulstddimdy");
        assertArrayEquals(new Object[]{1010L}, ((ListShowParameter) v.lookup[2]).getSelectedRows());
        // Of the seven picks, 8202 is dropped for sharing a field with an earlier pick and the
        // list is cut to five, so 8204 is also left out; both tips are posted.
        String out = Scripts.run(host, "pick 1010 8201 8202 1020 7201 8203 8204");
        assertTrue(out.contains("tip: 所选标准维度中有引用同一维度字段的") && out.contains("tip: 标准维度最多选择5个。"), out);
        assertEquals(List.of(1010L, 8201L, 1020L, 7201L, 8203L), subIds(v.getModel().getDataEntity(), "mulstddimdy"));
        assertTrue(column(v, "dim8201") && !column(v, "dim8202") && !column(v, "dim8204"));
        // The grid is rebuilt with the new columns but keeps its two rows and their dim1010
        // values.
        assertEquals(List.of("1", "2"), rows(v).stream().map(r -> r.getString("dim1010")).toList());
        // Turning the switch off hides the field and removes the dimension columns, leaving one
        // row in both the grid and the cache.
        Scripts.run(host, "set isstddimdy false");
        assertFalse(v.isVisible("mulstddimdy") || v.isMustInput("mulstddimdy"));
        assertFalse(column(v, "dim1010"));
        assertEquals(1, rows(v).size());
        assertEquals(1, cached(v, 1001L).getStdDimRsIdAndResultMap().size());
    }

    @Test
    void gridLinesFollowTheSwitchCellsReachTheCacheAndWrongPayBasesRollBack() {
        // Without dimensions the second addline is refused, leaving one row.
        FormView v = open("open sitbs_sinsurstd", "op addline", "op addline");
        assertEquals(1, rows(v).size());
        assertTrue(v.notifications.contains("tip: 未启用标准维度时只能维护一行数据。"));
        // With the switch on but no dimension chosen, addline is refused as well; after 8201 is
        // picked it adds the second row.
        Scripts.run(host, "set isstddimdy true", "op addline");
        assertTrue(v.notifications.contains("tip: 已启用标准维度，请至少选择一个标准维度。"));
        Scripts.run(host, "f7 mulstddimdy", "pick 8201", "op addline");
        assertEquals(2, rows(v).size());
        // The lookup for 8201 in row 1 offers 8301 and 8302.
        List<Object> offered = grid(v).f7("dim8201", 1).stream().map(DynamicObject::getPkValue).toList();
        assertEquals(List.of(8301L, 8302L), offered);
        // it1201 is set to 3000 after it1202 is 5000, so the upper limit would fall below the
        // lower one: an error is posted, the cell goes back to zero and the cache holds null;
        // rounding 3 entered on row 1 is spread to every row in the grid and the cache.
        Scripts.run(host, "in contentpanel pick 8302", "in contentpanel set it1202 5000 1", "in contentpanel set it1201 3000 1",
                "in contentpanel set rt1205 3 1");
        assertTrue(grid(v).notifications.contains("error: 个人缴费基数上限不能小于下限。"));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows(v).get(1).getBigDecimal("it1201")));
        StandardInsurDimDTO type = cached(v, 1001L);
        Long second = rows(v).get(1).getLong("id");
        assertNull(type.getStdDimRsIdAndResultMap().get(second).getStandardItemValDTOSMap().get(1201L).getItemVal());
        assertEquals(8302L, type.getStdDimRsIdAndResultMap().get(second).getStandardDimValDTOMap().get(8201L).getBaseDataId());
        assertTrue(type.getStdDimRsIdAndResultMap().values().stream().allMatch(r -> "3".equals(r.getStandardItemValDTOSMap().get(1205L).getRoundType())));
        assertTrue(rows(v).stream().allMatch(r -> "3".equals(r.getString("rt1205"))));
        // Deleting row 0 removes its result from the grid and the cache together.
        Scripts.run(host, "in contentpanel selectrows entryentity 0", "op delline");
        assertEquals(List.of(second), rows(v).stream().map(r -> r.getLong("id")).toList());
        assertEquals(List.of(second), List.copyOf(cached(v, 1001L).getStdDimRsIdAndResultMap().keySet()));
    }

    @Test
    void changedConfigurationStopsTheSaveUntilConfirmedThenSavesTheRefreshedColumns() {
        // Saving with an unchanged configuration raises no confirm.
        FormView v = open("open sitbs_sinsurstd 1401", "op save");
        assertNull(v.confirm);
        // After a changed configuration is loaded, save stops at a confirm, and stored result 1501
        // still has four item rows.
        Scripts.run(host, "data examples/sinsurstd-cfg.json", "op save");
        assertEquals("养老保险的标准配置已变更，已刷新表格。", v.confirm[0]);
        assertEquals(4, Store.get().load("sitbs_stddimrs", 1501L).getDynamicObjectCollection("itementryentity").size());
        // Confirming refreshes the grid without it1203 and saves 1501 with the three remaining
        // items 1201, 1202 and 1205.
        Scripts.run(host, "answer ok");
        assertFalse(column(v, "it1203"));
        List<DynamicObject> items = Store.get().load("sitbs_stddimrs", 1501L).getDynamicObjectCollection("itementryentity");
        assertEquals(List.of(1201L, 1202L, 1205L), items.stream().map(r -> r.getLong("insuritem.id")).toList());
    }

    @Test
    void navigationConfigurationListOrgChangeAndViewStatus() {
        // next loads the following bill with its type 1003; previous returns to 1401 with 1001 and
        // 1002.
        FormView v = open("open sitbs_sinsurstd 1401", "op next");
        assertEquals(List.of("1003"), nodes(v));
        assertTrue(column(v, "it1221"));
        // adddata opens the sitbs_sinsurstdcfg list as a new main tab.
        Scripts.run(host, "op previous", "click adddata");
        assertEquals(List.of("1001", "1002"), nodes(v));
        ListShowParameter list = (ListShowParameter) v.shownForms.get(v.shownForms.size() - 1);
        assertEquals("sitbs_sinsurstdcfg", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        // The first bill has no types, so there is no grid and the empty panel shows.
        Scripts.run(host, "op first");
        assertTrue(nodes(v).isEmpty() && grid(v) == null && v.isVisible("nullpage"));
        // A new standard with 1007 added has five types, and changing the create org resets it to
        // the four defaults.
        FormView fresh = open("open sitbs_sinsurstd", "click addinsurtype", "pick 1007");
        assertEquals(5, nodes(fresh).size());
        Scripts.run(host, "set createorg 100001");
        assertEquals(List.of("1001", "1002", "1003", "1006"), nodes(fresh));
        // In view status the add button is hidden, and switching nodes still builds a grid without
        // marking the bill changed.
        FormView view = open("open sitbs_sinsurstd 1401 status=VIEW", "node 1002");
        assertFalse(view.isVisible("addinsurtype"));
        assertFalse(view.getModel().isDataChanged());
        assertNotNull(grid(view));
    }
}
