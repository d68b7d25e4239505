// Stand-in for the platform's HR layer: typed access to the page cache of a view.
package kd.hr.hbp.common.cache;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class HRPageCache {
    private final IPageCache cache;

    public HRPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(cache.get(key));
    }
}
