/*
 * Drives the insurance item edit page and its tree list through scripted host commands on the
 * example data, then checks model values, field visibility, notifications and tree nodes. Each
 * test builds its own host through start, so nothing carries over between tests. Within a test,
 * each run acts on whatever page host.current() holds after the lines before it, so the order of
 * the calls matters. IGNORED is the option text both delete paths must send, and nodes reads the
 * root's direct children of a tree list.
 */
package kd.sit.sitbs.formplugin.web.sinsuritem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

/** The parameter item edit page and the item tree list, run from the host on the example data. */
class InsuranceItemPagesTest {
    /**
     * Option text the delete operation must receive from both the edit page and the list; it is
     * matched verbatim inside the operation log, so the order of the entity ids counts.
     */
    private static final String IGNORED = "ignorerefentityids=hcsi_calperson,hcsi_calperson_tpl,hcsi_sinsuradjrec,"
            + "hsas_insurancedata,hcsi_dclperson";

    /**
     * The example data is loaded before any page opens, so lookups and trees opened later see the
     * items and payers.
     */
    private static FormHost start() {
        FormHost host = Scripts.start();
        Scripts.run(host, "data examples/itemspayers.json");
        return host;
    }

    /**
     * Only the root's direct children are returned, in tree order, so deeper nodes never appear;
     * ids are strings, hence the string lists in the asserts.
     */
    private static List<String> nodes(TreeListView list) {
        return list.getTreeModel().getRoot().getChildren().stream().map(TreeNode::getId).toList();
    }

    @Test
    void parameterItemLookupNeedsCountryAndOffersOnlyUnusedItemsOfThatCountry() {
        FormHost host = start();
        Scripts.run(host, "open sitbs_insuranceitem", "set group 401");
        FormView v = host.current();
        // With a group but no country, the lookup returns null and posts exactly one tip asking
        // for the country first.
        assertNull(v.f7("insurancetypeattr", -1));
        assertEquals(List.of("tip: 请先维护国家/地区。"), v.notifications);
        Scripts.run(host, "set country 1000001");
        // Once the country is set, group 401 offers only item 422, because 421 is already paired
        // under that type, as the next test shows; switching to group 403 widens the offer to two
        // items.
        assertEquals(List.of(422L), v.f7("insurancetypeattr", -1).stream().map(DynamicObject::getPkValue).toList());
        Scripts.run(host, "set group 403");
        assertEquals(2, v.f7("insurancetypeattr", -1).size());
    }

    @Test
    void choosingAParameterItemRefusesAPairedOneAndCopiesItsTypePrecisionAndRounding() {
        FormHost host = start();
        Scripts.run(host, "open sitbs_insuranceitem", "set group 401", "set insurancetypeattr 421");
        FormView v = host.current();
        // Item 421 already exists under type 401, so the pick is refused with a tip and the field
        // goes back to null.
        assertEquals(List.of("tip: 险种“养老保险”下已存在参数项“缴费基数”，请重新选择。"), v.notifications);
        assertNull(v.getModel().getValue("insurancetypeattr"));
        Scripts.run(host, "set insurancetypeattr 422");
        DynamicObject item = v.getModel().getDataEntity();
        // Picking 422 copies its data type 1010, precision 2 and rounding 412, and with that type
        // the precision field is shown and required.
        assertEquals(1010L, item.getLong("datatype.id"));
        assertEquals(2L, item.getLong("dataprecision.id"));
        assertEquals(412L, item.getLong("dataround.id"));
        assertTrue(v.isVisible("dataprecision") && v.isMustInput("dataprecision"));
        Scripts.run(host, "set group 403", "set insurancetypeattr 421");
        // Under group 403 item 421 is accepted and copies type 1020 and rounding 411; for that
        // type precision is hidden and not required.
        assertEquals(1020L, item.getLong("datatype.id"));
        assertEquals(411L, item.getLong("dataround.id"));
        assertFalse(v.isVisible("dataprecision") || v.isMustInput("dataprecision"));
        // Clearing the item also clears the copied type and rounding.
        Scripts.run(host, "set insurancetypeattr null");
        assertNull(item.get("datatype"));
        assertNull(item.get("dataround"));
        // without an insurance type there is no pair to refuse: the item's type is copied
        Scripts.run(host, "open sitbs_insuranceitem", "set country 1000001", "set insurancetypeattr 422");
        assertEquals(1010L, host.current().getModel().getDataEntity().getLong("datatype.id"));
    }

    @Test
    void aNewItemOnThePageTakesTheTypeSavedLastAndItsCountry() {
        FormHost host = start();
        // Saving with group 403 and then starting a new bill gives an unsaved entity (id 0) that
        // keeps group 403 and country 1000002.
        Scripts.run(host, "open sitbs_insuranceitem", "set group 403", "set number X", "op save", "op new");
        DynamicObject item = host.current().getModel().getDataEntity();
        assertEquals(0L, item.getLong("id"));
        assertEquals(403L, item.getLong("group.id"));
        assertEquals(1000002L, item.getLong("country.id"));
        // The carried values come only from op new on the same page; a freshly opened page has no
        // group.
        Scripts.run(host, "open sitbs_insuranceitem");
        assertNull(host.current().getModel().getValue("group"));
    }

    @Test
    void deletesFromTheEditPageAndTheListIgnoreTheSameReferences() {
        FormHost host = start();
        // Each path deletes a different item so both can succeed; the full output is passed as the
        // failure message.
        String out = Scripts.run(host, "open sitbs_insuranceitem 432", "op delete");
        assertTrue(out.contains("operation delete: success [432] with {" + IGNORED + "}"), out);
        out = Scripts.run(host, "list sitbs_insuranceitem", "selectrows 431", "op delete");
        assertTrue(out.contains("operation delete: success [431] with {" + IGNORED + "}"), out);
    }

    @Test
    void treeListHidesEditingAndKeepsTheAppsCountryButNotAsLookup() {
        FormHost host = start();
        // Opened for app hkbs, the list sets its own search tip, hides the two check boxes and
        // three buttons, and narrows the tree to node 403.
        String out = Scripts.run(host, "list sitbs_insuranceitem appId=hkbs checkRightAppId=hkbs");
        TreeListView list = (TreeListView) host.current();
        assertTrue(out.contains("control searchap metadata: {emptytip=请输入险种名称}"), out);
        for (String key : new String[]{"iscontainnow", "iscontainlower", "btnnew", "btnedit", "btndel"}) {
            assertFalse(list.isVisible(key), key);
        }
        assertEquals(List.of("403"), nodes(list));
        // Under sitbs all nine nodes appear: 1001 to 1006, then 401 to 403.
        Scripts.run(host, "list sitbs_insuranceitem appId=sitbs checkRightAppId=sitbs");
        assertEquals(List.of("1001", "1002", "1003", "1004", "1005", "1006", "401", "402", "403"), nodes((TreeListView) host.current()));
        // As a lookup under hkbs nothing is hidden and the tree is not narrowed, so it still has
        // nine nodes.
        Scripts.run(host, "list sitbs_insuranceitem appId=hkbs checkRightAppId=hkbs lookUp=true");
        TreeListView lookup = (TreeListView) host.current();
        assertTrue(lookup.visible.isEmpty());
        assertEquals(9, nodes(lookup).size());
    }

    @Test
    void newIsRefusedOnTheRootAndRefreshRebuildsTheTreeOnlyOnTheTemplate() {
        FormHost host = start();
        Scripts.run(host, "list sitbs_insuranceitem");
        TreeListView list = (TreeListView) host.current();
        // With no node chosen, new is refused with a tip.
        Scripts.run(host, "op new");
        assertEquals(List.of("tip: 请选择一个险种。"), list.notifications);
        // With node 402 focused, new opens an item already holding group 402 and country 1000001;
        // after closing it the list still has one row.
        String out = Scripts.run(host, "node 402", "op new", "show group country", "close");
        assertEquals(1, list.rows.size());
        assertTrue(out.contains("opened sitbs_insuranceitem (new)") && out.contains("group = 402 医疗保险\ncountry = 1000001 中国"), out);
        AbstractTreeListPlugin plugin = (AbstractTreeListPlugin) list.getPlugins().get(0);
        // A filter added directly to the tree model keeps only number MPF, and refresh rebuilds
        // the tree from it, leaving 403.
        plugin.getTreeModel().getTreeFilter().add(new QFilter("number", "=", "MPF"));
        Scripts.run(host, "op refresh");
        assertEquals(List.of("403"), nodes(list));
        // On a lookup list, refresh produces no "tree 0" line in its output.
        Scripts.run(host, "list sitbs_insuranceitem lookUp=true");
        out = Scripts.run(host, "op refresh");
        assertFalse(out.contains("tree 0"), out);
    }
}
