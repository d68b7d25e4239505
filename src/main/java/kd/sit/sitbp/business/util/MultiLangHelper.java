package kd.sit.sitbp.business.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts that differ by the user's language.
 */
public final class MultiLangHelper {
    private MultiLangHelper() {
    }

    /** The separator of listed names in the user's language ("、" in Chinese). */
    public static String getMultiLangCommaDelimiter() {
        return ResManager.loadKDString("、", "MultiLangHelper_0", "sit-sitbp-business");
    }
}
