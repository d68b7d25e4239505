/*
 * Drives the standard dimension edit page through scripted host commands. It checks which source
 * entities and dimension fields the pickers offer, and what picking a field derives: a field type
 * and a source field entity. It also checks the errors for unusable field paths, the lock on a
 * dimension that a standard already uses, and which changes count as unsaved when the page closes.
 * Each test opens the page through open(), which runs a data line for examples/sinsurstdcfg.json
 * before the test's own lines, so every id below refers to that data.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandarddim;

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

/** The standard dimension page, run from the host on the example data. */
class SocInsuranceStdDimEditTest {
    /**
     * Each test instance gets its own host. JUnit Jupiter creates a new instance per test method
     * by default, so no host carries pages or outputs from one test into another.
     */
    private final FormHost host = Scripts.start();

    /**
     * Loads the example data ahead of the given lines so that each test starts from the same
     * records. It then returns the page that commands now go to, which is the last page opened
     * that is still open.
     */
    private FormView open(String... lines) {
        Scripts.run(host, "data examples/sinsurstdcfg.json");
        Scripts.run(host, lines);
        return host.current();
    }

    /**
     * Collects the ids of the rows that the view's lookup returns for the field, keeping their
     * order. It passes row -1, the same value the host's own f7 and set commands use when a script
     * names no row.
     */
    private static List<Long> offered(FormView v, String field) {
        return v.f7(field, -1).stream().map(r -> r.getLong("id")).toList();
    }

    /** sidimfield id, fieldtype, srcfieldentity. */
    private static List<Object> derived(FormView v) {
        // Example: after sidimfield is set to 7104, this gives [7104, "basedata", "bd_currency"].
        // A cleared field gives [0, "", ""].
        DynamicObject d = v.getModel().getDataEntity();
        return List.of(d.getLong("sidimfield.id"), d.getString("fieldtype"), d.getString("srcfieldentity"));
    }

    @Test
    void pickersOfferOnlyConfiguredFieldsThatAreNotDeleted() {
        FormView v = open("open sitbs_sinsurstddim");
        // Only 7001 and 7002 are offered as source entities. After 7001 is picked, all nine of its
        // fields are offered, including the ones that fail later as dimension fields.
        assertEquals(List.of(7001L, 7002L), offered(v, "srcentity"));
        Scripts.run(host, "pick 7001");
        assertEquals(List.of(7101L, 7102L, 7103L, 7104L, 7105L, 7106L, 7107L, 7108L, 7109L), offered(v, "sidimfield"));
    }

    @Test
    void changingTheSourceEntityClearsTheFieldAndWhatItDerived() {
        FormView v = open("open sitbs_sinsurstddim", "set srcentity 7001", "set sidimfield 7103");
        // Switching to 7002 empties the field and both values it derived. The field stays editable
        // because a source entity is still set; clearing the source entity then locks it.
        Scripts.run(host, "set srcentity 7002");
        assertEquals(List.of(0L, "", ""), derived(v));
        assertTrue(v.isEnabled("sidimfield"));
        Scripts.run(host, "set srcentity null");
        assertFalse(v.isEnabled("sidimfield"));
    }

    @Test
    void theFieldPathGivesTheTypeOrAnErrorThatKeepsThePreviousField() {
        FormView v = open("open sitbs_sinsurstddim", "set srcentity 7001", "set sidimfield 7101");
        assertEquals(List.of(7101L, "enum", "sitbs_insuredperson"), derived(v));
        Scripts.run(host, "set sidimfield 7104");
        assertEquals(List.of(7104L, "basedata", "bd_currency"), derived(v));
        // Fields 7105 through 7109 each fail in a different way, giving one error per set in the
        // order asserted below. None of them replaces 7104 or the type and entity it derived.
        Scripts.run(host, "set sidimfield 7105", "set sidimfield 7106", "set sidimfield 7107", "set sidimfield 7108",
                "set sidimfield 7109");
        assertEquals(List.of("error: 维度字段只能是基础资料或下拉列表。", "error: 字段“age”没有对应的数据库字段。",
                "error: 维度字段最多支持三级。", "error: 维度字段不属于来源实体。", "error: 维度字段为空。"), v.notifications);
        assertEquals(List.of(7104L, "basedata", "bd_currency"), derived(v));
    }

    @Test
    void onlyWholeIdSegmentsAreDroppedFromThePath() {
        // Adds a source entity 7004 whose field path ends in idtype. That segment begins with id
        // but is not a whole id segment, so it stays in the path and resolves to an enum field of
        // sitbs_insuredperson.
        Store.get().loadJson("{\"bos_entityobject\": [{\"id\": 7004, \"number\": \"test_insuredfile\"}],"
                + "\"sitbs_sidimfield\": [{\"id\": 7113, \"number\": \"person.idtype\", \"srcentity\": 7004}]}");
        FormView v = open("open sitbs_sinsurstddim", "set srcentity 7004", "set sidimfield 7113");
        assertEquals(List.of(7113L, "enum", "sitbs_insuredperson"), derived(v));
    }

    @Test
    void aDimensionAStandardUsesIsLockedAndAChangedSaveIsRefused() {
        // Dimension 7201 is used by a standard, so both the source entity and the field open
        // locked.
        FormView v = open("open sitbs_sinsurstddim 7201");
        assertFalse(v.isEnabled("srcentity"));
        assertFalse(v.isEnabled("sidimfield"));
        // Only fieldtype changes here. The save shows nothing, yet the stored type stays basedata.
        Scripts.run(host, "set fieldtype enum", "op save");
        assertTrue(v.notifications.isEmpty());
        assertEquals("basedata", Store.get().load("sitbs_sinsurstddim", 7201L).getString("fieldtype"));
        // The host's set command calls setValue directly, so the lock does not stop the change.
        // The save is refused with one tip, and the page goes back to field 7103 and what it
        // derives.
        Scripts.run(host, "set sidimfield 7101", "op save");
        assertEquals(List.of("tip: 该标准维度已被社保标准引用，不能修改来源实体和维度字段。"), v.notifications);
        assertEquals(List.of(7103L, "basedata", "bd_country"), derived(v));
        // Record 1010 is not used by any standard, so its source entity stays editable and the new
        // field is stored.
        FormView free = open("open sitbs_sinsurstddim 1010", "set sidimfield 7102", "op save");
        assertTrue(free.isEnabled("srcentity"));
        assertEquals(7102L, Store.get().load("sitbs_sinsurstddim", 1010L).getLong("sidimfield.id"));
    }

    @Test
    void derivedFieldsDoNotCountAsUnsavedChangesOnClose() {
        open("open sitbs_sinsurstddim", "set srcentity 7001", "set sidimfield 7103");
        // The close output names only the two fields the script set, not fieldtype or
        // srcfieldentity, which the pick derived. The page still closes and leaves no current
        // page.
        assertTrue(Scripts.run(host, "close").contains("unsaved changes: srcentity, sidimfield\n"));
        assertNull(host.current());
    }
}
