// Stand-in for the platform: finds the open views of this session by page id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * All callers share one static map of views here, rather than one per session.
 */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }
}
