// Stand-in for the platform: resource texts; one language, so the given text is returned.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }
}
