// Stand-in for the platform: resource texts; one language, so the given text is returned, its places filled.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    /** The text, with its {0}, {1}... places filled when arguments are given. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : java.text.MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }
}
