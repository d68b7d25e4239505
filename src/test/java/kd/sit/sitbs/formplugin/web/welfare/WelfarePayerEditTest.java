/*
 * Runs the welfare payer edit page from the host on examples/itemspayers.json and checks three
 * things. First, which records each lookup offers as organization, country and place of welfare
 * are set. Second, how the law entity system property chooses between a required law entity with a
 * confirm box before saving and a save that goes straight through. Third, how a payer referenced
 * by a stored hcsi_dclperson record keeps its place of welfare locked until that record is
 * deleted. Whether a save reached the store is checked by counting payers with a given number.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbs.business.socinsurance.welfarepayer.helper.WelfarePayerHelper;

/** The welfare payer edit page, run from the host on the example data. */
class WelfarePayerEditTest {

    /**
     * Builds a new host with the example data loaded. Each test calls this itself, so no test runs
     * on another test's pages.
     */
    private static FormHost start() {
        FormHost host = Scripts.start();
        Scripts.run(host, "data examples/itemspayers.json");
        return host;
    }

    private static List<Object> offered(FormView v, String field) {
        List<DynamicObject> rows = v.f7(field, -1);
        // A null from the lookup stays null, which lets a lookup refused with a tip be told apart
        // from one that offers no rows.
        return rows == null ? null : rows.stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void lookupsFollowCountryOrgAndPlace() {
        FormHost host = start();
        Scripts.run(host, "open sitbs_welfarepayer");
        FormView v = host.current();
        // With no country set, the first three lookups are refused with the same tip, and
        // mulsinsurstd is refused with a different one. That gives one tip per call, in call
        // order.
        assertNull(offered(v, "placeofwelfare"));
        assertNull(offered(v, "sinsurdclrule"));
        assertNull(offered(v, "basecalrule"));
        assertNull(offered(v, "mulsinsurstd"));
        assertEquals(List.of("tip: 请先维护国家/地区。", "tip: 请先维护国家/地区。", "tip: 请先维护国家/地区。",
                "tip: 请先维护参保地。"), v.notifications);
        // Law entities are offered even before an organization or country is set.
        assertEquals(List.of(481L, 482L), offered(v, "lawentity"));
        // With org 100000 and country 1000002, only place 443 is offered. Picking it sets
        // placeofwelfare, and the two rule lookups then offer one record each.
        Scripts.run(host, "set org 100000", "set country 1000002");
        assertEquals(List.of(443L), offered(v, "placeofwelfare"));
        Scripts.run(host, "pick 443");
        assertEquals(443L, v.getModel().getDataEntity().getLong("placeofwelfare.id"));
        assertEquals(List.of(452L), offered(v, "sinsurdclrule"));
        assertEquals(List.of(464L), offered(v, "basecalrule"));
        // Moving to country 1000001 and place 442 changes the base calculation rules to 461 and
        // 463, and the standard to 472.
        Scripts.run(host, "set country 1000001", "set placeofwelfare 442");
        assertEquals(List.of(461L, 463L), offered(v, "basecalrule"));
        assertEquals(List.of(472L), offered(v, "mulsinsurstd"));
        // With sinsurstdcontrol set to dif, the standard lookup no longer needs a place and offers
        // four records.
        Scripts.run(host, "set sinsurstdcontrol dif", "set placeofwelfare null");
        assertEquals(4, offered(v, "mulsinsurstd").size());
    }

    private static int saved(String number) {
        // Counts stored payers with this number, so 0 or 1 shows whether a save reached the store.
        return Store.get().query("sitbs_welfarepayer", new QFilter("number", "=", number)).size();
    }

    @Test
    void withTheLawEntitySettingTheLawEntityIsRequiredAndASaveWaitsForTheConfirmBox() {
        FormHost host = start();
        // The first save runs with lawentity empty. Its second notification is the required-field
        // error, and nothing is stored.
        Scripts.run(host, "open sitbs_welfarepayer", "set country 1000001", "set placeofwelfare 441", "set number N1",
                "op save", "answer yes");
        FormView v = host.current();
        assertTrue(v.isMustInput("lawentity"));
        assertEquals("error: required, but empty: 法律实体 (lawentity)", v.notifications.get(1));
        assertEquals(0, saved("N1"));
        Scripts.run(host, "set lawentity 481", "op save");
        // The confirm text lists the law entity, country/region and place names, one labelled line
        // each, joined by \r\n.
        assertEquals("法律实体：深圳法人公司\r\n国家/地区：中国\r\n参保地：深圳", v.confirm[1]);
        // Answering no stores nothing. Saving again and answering yes stores exactly one payer.
        Scripts.run(host, "answer no");
        assertEquals(0, saved("N1"));
        Scripts.run(host, "op save", "answer yes");
        assertEquals(1, saved("N1"));
        // Save and new stores N3 once confirmed, then leaves the page on a new record with id 0
        // and an empty number.
        Scripts.run(host, "set number N3", "op saveandnew", "answer yes");
        assertEquals(1, saved("N3"));
        assertEquals(0L, v.getModel().getDataEntity().getLong("id"));
        assertEquals("", v.getModel().getValue("number"));
    }

    @Test
    void withoutTheLawEntitySettingASaveGoesStraightThrough() {
        // The property is cleared in finally, so whichever test runs next sees it unset. Unset is
        // the state in which the other save test expects lawentity to be required and a confirm
        // box to appear.
        System.setProperty(WelfarePayerHelper.REL_LAW_ENTITY, "false");
        try {
            FormHost host = start();
            Scripts.run(host, "open sitbs_welfarepayer", "set number N2", "op save");
            assertFalse(host.current().isMustInput("lawentity"));
            // No confirm box is shown and N2 is stored at once, without any law entity.
            assertNull(host.current().confirm);
            assertEquals(1, saved("N2"));
        } finally {
            System.clearProperty(WelfarePayerHelper.REL_LAW_ENTITY);
        }
    }

    @Test
    void aPayerThatBillsReferenceKeepsItsStoredPlace() {
        FormHost host = start();
        Scripts.run(host, "open sitbs_welfarepayer 491");
        FormView v = host.current();
        // Payer 491 opens with its place locked. Neither a direct set nor a pick through the
        // lookup moves it from 441, and placeofwelfare is not recorded as a business change.
        assertFalse(v.isEnabled("placeofwelfare"));
        Scripts.run(host, "set placeofwelfare 442", "f7 placeofwelfare", "pick 442");
        DynamicObject payer = v.getModel().getDataEntity();
        assertEquals(441L, payer.getLong("placeofwelfare.id"));
        assertTrue(payer.getDataEntityState().getBizChangedProperties().stream().noneMatch(p -> "placeofwelfare".equals(p.getName())));
        // Deleting hcsi_dclperson record 495 removes what held the lock, so the reopened page has
        // the place editable and the pick of 442 takes effect.
        Store.get().delete("hcsi_dclperson", 495L);
        Scripts.run(host, "open sitbs_welfarepayer 491", "f7 placeofwelfare", "pick 442");
        assertTrue(host.current().isEnabled("placeofwelfare"));
        assertEquals(442L, host.current().getModel().getDataEntity().getLong("placeofwelfare.id"));
    }
}
