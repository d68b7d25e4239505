package kd.sit.sitbs.business.multiview;

/**
 * The relation entities that tie an app to a country.
 */
public enum AppAndCountryRefEnum {
    APP_COUNTRY_REL("sitbs_appcountryrel");

    private final String appCountryRelEntityName;

    AppAndCountryRefEnum(String appCountryRelEntityName) {
        this.appCountryRelEntityName = appCountryRelEntityName;
    }

    public String getAppCountryRelEntityName() {
        return appCountryRelEntityName;
    }
}
