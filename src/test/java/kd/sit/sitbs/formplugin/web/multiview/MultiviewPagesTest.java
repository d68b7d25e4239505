/*
 * Checks the app-country relation and belong-country pages on the multiview example data, largely
 * through their effect on cached country mappings. schemesFrom opens the social insurance scheme
 * list as a given app, with rights checked for that same app, and returns the shown ids, so a
 * change in an app's country shows up as a different scheme set. belongCountries reads the
 * belong-country map straight from HRAppCache. Each test calls start for a host loaded with the
 * example data.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.Scripts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.cache.HRAppCache;

/** App-country and belong-country relations, run from the host on the example data. */
class MultiviewPagesTest {

    private static FormHost start() {
        FormHost host = Scripts.start();
        Scripts.run(host, "data examples/multiview.json");
        return host;
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * Closes the list so it is no longer current for the caller's next commands.
     */
    private static List<Object> schemesFrom(FormHost host, String app) {
        Scripts.run(host, "list sitbs_sinsurscheme appId=" + app + " checkRightAppId=" + app);
        List<Object> shown = ids(((ListView) host.current()).rows);
        Scripts.run(host, "close");
        return shown;
    }

    @Test
    void appLookupOffersOnlyUnusedAppsOfTheSwcCloud() {
        FormHost host = start();
        Scripts.run(host, "open sitbs_appcountryrel");
        // The app lookup offers 20 and 22; once a relation for 22 is saved it drops out, while the
        // country lookup still offers all three countries.
        assertEquals(List.of(20L, 22L), ids(host.current().f7("app", -1)));
        Scripts.run(host, "pick 22", "set country 1000003", "op save");
        assertEquals(List.of(20L), ids(host.current().f7("app", -1)));
        assertEquals(3, host.current().f7("country", -1).size());
    }

    @Test
    void disablingARelationReloadsItsCacheEntry() {
        FormHost host = start();
        assertEquals(List.of(41L), schemesFrom(host, "hkbs"));
        // Disabling relation 30 sets enable to "0" and reloads the cache entry, so the scheme list
        // for hkbs changes at once from 41 to 40, 41 and 42.
        Scripts.run(host, "list sitbs_appcountryrel", "selectrows 30", "item toolbar disable");
        assertEquals("0", ((ListView) host.current()).rows.get(0).getString("enable"));
        Scripts.run(host, "close");
        assertEquals(List.of(40L, 41L, 42L), schemesFrom(host, "hkbs"));
    }

    @Test
    void clearCacheDropsRelationsTheCacheMissed() {
        FormHost host = start();
        assertEquals(List.of(41L), schemesFrom(host, "hkbs"));
        // Saving a new country for relation 30 through the form leaves the cached entry stale, so
        // hkbs still sees 41; only clearcache makes the list follow the new country and show 42.
        Scripts.run(host, "open sitbs_appcountryrel 30", "set country 1000003", "op save", "close");
        assertEquals(List.of(41L), schemesFrom(host, "hkbs"));
        Scripts.run(host, "list sitbs_appcountryrel", "item toolbar clearcache", "close");
        assertEquals(List.of(42L), schemesFrom(host, "hkbs"));
    }

    @Test
    void countryLookupLeavesOutCountriesUsedByEnabledAuditedRecordsOfTheType() {
        FormHost host = start();
        Scripts.run(host, "open sitbs_belongcountry", "set businesstype 1");
        // The country a record of the chosen business type already uses is left out: 1000001 for
        // type 1, 1000002 for type 2.
        assertEquals(List.of(1000002L, 1000003L), ids(host.current().f7("country", -1)));
        Scripts.run(host, "set businesstype 2");
        assertEquals(List.of(1000001L, 1000003L), ids(host.current().f7("country", -1)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> belongCountries() {
        // The map is keyed by country id as text, with a list of business type values per country.
        return HRAppCache.get("sitbs_belongcountry_cache").get("sitbs_belongcountry", HashMap.class);
    }

    @Test
    void belongCountryCacheFollowsDisableAndClearCache() {
        FormHost host = start();
        // Disabling 71 leaves only country 1000001 with type 1; disabling 70 too leaves an empty
        // map, and clearcache removes the entry so get returns null.
        Scripts.run(host, "list sitbs_belongcountry", "selectrows 71", "op disable");
        assertEquals(Map.of("1000001", List.of("1")), belongCountries());
        Scripts.run(host, "selectrows 70", "op disable");
        assertEquals(Map.of(), belongCountries());
        assertEquals("0", ((ListView) host.current()).rows.get(0).getString("enable"));
        Scripts.run(host, "item toolbar clearcache");
        assertNull(belongCountries());
    }
}
