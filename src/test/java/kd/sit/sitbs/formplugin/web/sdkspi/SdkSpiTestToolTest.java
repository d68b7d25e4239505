/*
 * Drives the SDK/SPI test tool page, which calls a named service method with arguments built from
 * parameter rows, shows the result in serviceresponse and keeps a per-user call history. Echo and
 * Greeting are services for these tests: Echo stores its ten arguments in a static field so
 * argument conversion can be checked after a call, and Greeting is marked SDK-internal. call turns
 * compact row specs into the host commands that fill the page and click a button; response and
 * rows read back the result editor and entry collections.
 */
package kd.sit.sitbs.formplugin.web.sdkspi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.Scripts;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkInternal;

/** The SDK/SPI test tool (sitbs_sdkspitest), run from the host. */
class SdkSpiTestToolTest {

    /** A registered test service (test.Echo) that keeps the arguments it was called with. */
    public static class Echo {
        /**
         * Static and shared across tests, so a test resets it to null before a call that must not
         * reach take.
         */
        static Object[] last;

        /**
         * Ten parameters match the tool's limit of ten rows; the returned 10 is what the tool
         * shows as the response.
         */
        public static int take(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i, Object j) {
            last = new Object[]{a, b, c, d, e, f, g, h, i, j};
            return last.length;
        }
    }

    /** An SDK-internal service, reached through its static instance method. */
    @SdkInternal
    public interface Greeting {
        static Greeting get() {
            // greet returns the name with "hello " in front.
            return name -> "hello " + name;
        }

        String greet(String name);
    }

    private static FormHost open() {
        FormHost host = Scripts.start("sdkspi.json");
        Scripts.run(host, "open sitbs_sdkspitest");
        return host;
    }

    /** Fills the call header and one parameter row per "type[@entity] arrtype value" ("-" leaves a cell empty), then clicks. */
    private static String call(FormHost host, String button, String cloud, String app, String service, String method, String... rows) {
        // The header is set first, then the parameter entry is cleared of rows 0 to 11 so only the
        // rows given here become arguments.
        List<String> lines = new ArrayList<>(List.of("set cloudid " + cloud, "set appid " + app, "set servicename " + service,
                "set methodname " + method, "delrow entryentity 0 1 2 3 4 5 6 7 8 9 10 11"));
        for (int i = 0; i < rows.length; i++) {
            // Each spec splits on spaces after "@" turns into a space and a lone "-" into null, so
            // values must not contain spaces. "dynamicObject@bd_country single 1000002" gives four
            // words: type, entity, arrtype, value; "- single 5" gives null, single, 5, and with
            // three words the entity cell is set to null.
            String[] w = rows[i].replace("@", " ").replaceAll("(^| )-(?= |$)", "$1null").split(" ");
            lines.add("newrow entryentity");
            // The trailing index chooses the row the set applies to.
            lines.add("set paramtype " + w[0] + " " + i);
            lines.add("set paramkey " + (w.length > 3 ? w[1] : "null") + " " + i);
            lines.add("set paramarrtype " + w[w.length - 2] + " " + i);
            lines.add("set paramdata_tag " + w[w.length - 1] + " " + i);
        }
        lines.add("click " + button);
        return Scripts.run(host, lines.toArray(new String[0]));
    }

    private static String response(FormHost host) {
        return ((CodeEdit) host.current().getControl("serviceresponse")).getText();
    }

    private static DynamicObjectCollection rows(FormHost host, String entry) {
        return host.current().getModel().getEntryEntity(entry);
    }

    @Test
    void messageLookupListsTheMessageOrSaysWhatIsMissing() {
        FormHost host = open();
        // With no message number the lookup refuses with an error.
        assertTrue(Scripts.run(host, "click searchmsg").contains("error: 请填写消息编码进行查询"));
        Scripts.run(host, "set msgnumber M-7", "click searchmsg");
        // A found message is shown as five name/code/value rows.
        DynamicObjectCollection msg = rows(host, "msgentry");
        assertEquals(List.of("消息编码", "消息标题", "消息标签", "发送时间", "消息参数"), msg.stream().map(r -> r.getString("msgcolname")).toList());
        assertEquals(List.of("M-7", "调薪提醒", "薪酬", "2024-05-06", "E2002"), msg.stream().map(r -> r.getString("msgcoldata")).toList());
        assertEquals("sendtime", msg.get(3).getString("msgcolcode"));
        // An unknown number gives an error and empties the same collection.
        assertTrue(Scripts.run(host, "set msgnumber M-8", "click searchmsg").contains("error: 没有查询到数据"));
        assertTrue(msg.isEmpty());
    }

    @Test
    void parameterRowsBecomeTypedArgumentsAndBadRowsAreNamed() {
        FormHost host = open();
        // One row per argument type: the date suffix inside the map turns that value into a Date,
        // the dynamicObject row loads bd_country 1000002, and the set row drops the duplicate 4.
        String out = call(host, "servicebtn", "sit", "test", "Echo", "take", "int single 7", "boolean single true",
                "date single 2024-02-29", "bigdecimal single 12.50", "map single {\"a\":1,\"d\":\"2024-01-02DATE\",\"n\":{\"b\":[1,2]}}",
                "dynamicObject@bd_country single 1000002", "long list 1,2,3", "qFilter single {\"property\":\"number\",\"cp\":\"=\",\"value\":\"HK\"}",
                "string array x,y", "long set 4,4,5");
        assertEquals("10", response(host), out);
        Object[] a = Echo.last;
        assertEquals(7, a[0]);
        assertEquals(Boolean.TRUE, a[1]);
        assertEquals("2024-02-29", new java.text.SimpleDateFormat("yyyy-MM-dd").format((Date) a[2]));
        assertEquals(new BigDecimal("12.50"), a[3]);
        Map<?, ?> map = (Map<?, ?>) a[4];
        assertInstanceOf(Date.class, map.get("d"));
        assertEquals(List.of(1, 2), ((Map<?, ?>) map.get("n")).get("b"));
        assertEquals("HK", ((DynamicObject) a[5]).getString("number"));
        assertEquals(List.of(1L, 2L, 3L), a[6]);
        assertEquals("number = HK", String.valueOf((QFilter) a[7]));
        assertEquals(List.of("x", "y"), List.of((String[]) a[8]));
        assertEquals(Set.of(4L, 5L), a[9]);
        Echo.last = null;
        // Errors for all bad rows are joined into one message naming each row, and take is never
        // called.
        out = call(host, "servicebtn", "sit", "test", "Echo", "take", "- single 5", "long single 12x", "dynamicObject single 1");
        assertTrue(out.contains("error: 第1行请选择参数类型。第2行参数值解析错误。第3行请选择实体编码。"), out);
        assertNull(Echo.last);
    }

    @Test
    void serviceCallsShowResultsAndRefuseIncompleteOrUnknownCalls() {
        FormHost host = open();
        String[] header = {"sit", "sitbs", "SInsuranceCommonService", "getCountryIdByAppId"};
        String[] messages = {"请填写云应用标识", "请填写应用标识", "请填写服务名称", "请填写服务方法"};
        // Each header field is blanked in turn; messages[i] is the error expected for field i.
        for (int i = 0; i < 4; i++) {
            String[] h = header.clone();
            h[i] = "null";
            assertTrue(call(host, "servicebtn", h[0], h[1], h[2], h[3], "string single hkbs").contains("error: " + messages[i]));
        }
        call(host, "servicebtn", "sit", "sitbs", "SInsuranceCommonService", "getCountryIdByAppId", "string single hkbs");
        assertEquals("1000002", response(host));
        // queryOne's result is shown as tab-indented JSON.
        call(host, "servicebtn", "kd.bos", "bos", "QueryServiceHelper", "queryOne", "string single bd_country",
                "string single id,number", "qFilter array [{\"property\":\"number\",\"cp\":\"=\",\"value\":\"HK\"}]");
        assertEquals("[\n\t{\n\t\t\"id\":1000002,\n\t\t\"number\":\"HK\"\n\t}\n]", response(host));
        assertTrue(call(host, "servicebtn", "sit", "sitbs", "NoSuch", "x", "string single a")
                .contains("error: 微服务不存在，请检查应用标识、服务配置以及参数"));
        // Eleven rows exceed the limit: the call is refused without writing a response, and the
        // history holds only the two successful calls from this test.
        String[] eleven = new String[11];
        java.util.Arrays.fill(eleven, "int single 1");
        String out = call(host, "servicebtn", "sit", "test", "Echo", "take", eleven);
        assertTrue(out.contains("error: 参数条目不能大于10"), out);
        assertTrue(!out.contains("serviceresponse"), out);
        assertEquals(2, rows(host, "listentryentity").size());
    }

    @Test
    void sdkCallsReachOnlySdkServices() {
        FormHost host = open();
        String common = "kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService";
        // One row with every cell empty, for a method that takes no argument.
        call(host, "sdkbtn", "sit", "sitbs", common, "getInsuranceItemInfo", "- - -");
        JSONObject info = JSON.parseObject(response(host));
        assertEquals(Set.of("9001", "9002", "9003"), info.keySet());
        assertEquals(List.of(0, 2), List.of(info.getJSONObject("9001").getInteger("dataRound"), info.getJSONObject("9001").getInteger("scale")));
        assertEquals(List.of(4, 0), List.of(info.getJSONObject("9002").getInteger("dataRound"), info.getJSONObject("9002").getInteger("scale")));
        call(host, "sdkbtn", "sit", "sitbs", Greeting.class.getName(), "greet", "string single 张三");
        assertEquals("\"hello 张三\"", response(host));
        // A class not marked as SDK gets a refusal text as its response rather than an error
        // notification.
        call(host, "sdkbtn", "sit", "sitbs", "kd.sit.sitbs.business.multiview.AppCountryCacheService", "getInstance", "- - -");
        assertEquals("\"Not an SDK service; access forbidden!\"", response(host));
        // An unknown class gives an error notification instead.
        assertTrue(call(host, "sdkbtn", "sit", "sitbs", "kd.sit.NoSuch", "x", "- - -")
                .contains("error: SDK服务不存在，请检查应用标识、服务配置以及参数"));
    }

    @Test
    void historyIsKeptPerUserAndOneSelectedCallIsCopiedBack() {
        FormHost host = open();
        call(host, "servicebtn", "sit", "sitbs", "SInsuranceCommonService", "getCountryIdByAppId", "string single hkbs");
        call(host, "sdkbtn", "sit", "sitbs", Greeting.class.getName(), "greet", "string single 李四");
        DynamicObjectCollection history = rows(host, "listentryentity");
        // Both the service call and the SDK call are recorded in order, with their parameter rows
        // kept as text.
        assertEquals(List.of("getCountryIdByAppId", "greet"), history.stream().map(r -> r.getString("listmethodname")).toList());
        assertTrue(history.get(1).getString("listparams").contains("paramdata_tag=李四"));
        try {
            // The user switch is undone in finally so the remaining steps and other tests run as
            // user 1.
            RequestContext.get().setCurrUserId(2L);
            // A different user sees none of user 1's history.
            Scripts.run(host, "open sitbs_sdkspitest", "click searchservicebtn");
            assertTrue(rows(host, "listentryentity").isEmpty());
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
        Scripts.run(host, "click searchservicebtn");
        assertEquals(2, rows(host, "listentryentity").size());
        // Copy needs exactly one selected history row.
        assertTrue(Scripts.run(host, "click copyservicebtn").contains("error: 请选择数据"));
        assertTrue(Scripts.run(host, "selectrows listentryentity 0 1", "click copyservicebtn").contains("error: 只能选择一条数据"));
        // Copying row 0 restores its service name and its parameter row into the call form.
        Scripts.run(host, "selectrows listentryentity 0", "click copyservicebtn");
        FormView v = host.current();
        assertEquals("SInsuranceCommonService", v.getModel().getValue("servicename"));
        assertEquals("hkbs", rows(host, "entryentity").get(0).getString("paramdata"));
        assertEquals("string", rows(host, "entryentity").get(0).getString("paramtype"));
    }
}
