package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The stand-in's rules that the plug-ins rest on. */
class StandInRulesTest {

    private static List<Object> ids(String entity, QFilter... filters) {
        return Arrays.asList(Store.get().query(entity, filters).stream().map(DynamicObject::getPkValue).toArray());
    }

    @Test
    void filtersCompareAcrossKindsAndFollowReferences() {
        Scripts.start();
        assertEquals(List.of(1000002L), ids("bd_country", new QFilter("currency.number", "=", "HKD")));
        assertEquals(List.of(1000002L), ids("bd_country", new QFilter("currency", "=", "2")));
        assertEquals(List.of(1000001L), ids("bd_country", new QFilter("id", "not in", new Object[]{"1000002"})));
        assertEquals(List.of(), ids("bd_country", new QFilter("id", "in", Collections.emptySet())));
        assertEquals(2, ids("bd_country", new QFilter("id", "not in", Collections.emptyList())).size());
        assertEquals(List.of(1000002L), ids("bd_country", new QFilter("name", "like", "%香港")));
        assertEquals(List.of(100000L), ids("bos_org", new QFilter("orgfunctions", "like", "%,31,%")));
        assertEquals(List.of(40L), ids("sitbs_sinsurscheme", new QFilter("country.currency.id", "<=", 1L)));
    }

    @Test
    void andAndOrChangeTheFilterInPlace() {
        Scripts.start();
        QFilter f = new QFilter("number", "=", "CN");
        f.and("status", "=", "C");
        f.or(new QFilter("number", "=", "HK"));
        assertEquals(2, ids("bd_country", f).size());
        QFilter g = new QFilter("number", "=", "CN");
        g.and(new QFilter("number", "=", "HK"));
        assertEquals(List.of(), ids("bd_country", g));
    }

    @Test
    void dottedPathsReadThroughReferencesAndNullReferencesGiveZero() {
        Scripts.start();
        DynamicObject scheme = Store.get().load("sitbs_sinsurscheme", 40L);
        assertEquals("人民币", scheme.getString("country.currency.name"));
        assertEquals("1000001", scheme.getString("country.id"));
        scheme.set("country", null);
        assertEquals(0L, scheme.getLong("country.id"));
        assertNull(scheme.getString("country.name"));
        DynamicObject flat = QueryServiceHelper.queryOne("sitbs_sinsurscheme", "id, country.name as cname",
                new QFilter[]{new QFilter("number", "=", "S-HK")});
        assertEquals("中国香港", flat.getString("cname"));
    }

    @Test
    void eventsFireInThePlatformOrderAndNotDuringInit() {
        Scripts.start();
        RecordingPlugin.EVENTS.clear();
        FormHost host = new FormHost();
        Scripts.run(host, "open test_events", "set name x", "close");
        assertEquals(List.of("initialize", "registerListener", "afterCreateNewData", "beforeBindData",
                "afterBindData", "propertyChanged name", "beforeClosed", "pageRelease"), RecordingPlugin.EVENTS);
        FormView view = host.current();
        assertTrue(view == null || view.isClosed());
        RecordingPlugin.EVENTS.clear();
        Scripts.run(host, "open test_events");
        host.current().getModel().beginInit();
        host.current().getModel().setValue("name", "y");
        host.current().getModel().endInit();
        assertFalse(RecordingPlugin.EVENTS.contains("propertyChanged name"));
    }
}
