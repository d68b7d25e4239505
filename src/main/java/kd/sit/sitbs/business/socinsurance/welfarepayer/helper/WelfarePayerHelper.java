package kd.sit.sitbs.business.socinsurance.welfarepayer.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings of welfare payers, read from welfarepayer.properties shipped with the app; a system
 * property of the same name overrides a setting.
 */
public final class WelfarePayerHelper {
    /** Whether a payer is tied to a law entity. */
    public static final String REL_LAW_ENTITY = "welfarepayer.rellawentity";
    /** The bills that name a payer, as entity.field, comma-separated. */
    public static final String BILLS = "welfarepayer.bills";
    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = WelfarePayerHelper.class.getResourceAsStream("/welfarepayer.properties")) {
            if (in != null) {
                SETTINGS.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private WelfarePayerHelper() {
    }

    /** A setting, or "" when it is not set. */
    public static String getSetting(String key) {
        return System.getProperty(key, SETTINGS.getProperty(key, "")).trim();
    }

    /** Whether payers are tied to law entities: the law entity is then required and a save asks to confirm it. */
    public static boolean getIsRelLawentity() {
        return Boolean.parseBoolean(getSetting(REL_LAW_ENTITY));
    }
}
