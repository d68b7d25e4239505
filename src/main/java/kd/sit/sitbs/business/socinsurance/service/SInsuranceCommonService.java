package kd.sit.sitbs.business.socinsurance.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbs.business.multiview.AppAndCountryRefEnum;
import kd.sit.sitbs.business.multiview.AppCountryCacheService;

/**
 * Common services of the social insurance pages.
 */
public final class SInsuranceCommonService {
    /** The default country of the sitbs app: China. */
    public static final long DEFAULT_COUNTRY_ID = 1000001L;
    private static final String SITBS = "sitbs";
    private static final String CURRENCY = "currency";

    private SInsuranceCommonService() {
    }

    public static SInsuranceCommonService createInstance() {
        return new SInsuranceCommonService();
    }

    /** Makes the plug-in hear the lookups (F7) of the given base data fields; keys without a field editor are skipped. */
    public void multiSetBeforeF7SelectListener(AbstractFormPlugin plugin, String... fieldKeys) {
        for (String key : fieldKeys) {
            Control control = plugin.getView().getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }

    /** The country tied to the app (by app number) in the app-country relation, or null. */
    public static Long getCountryIdByAppId(String appId) {
        if (appId == null) {
            return null;
        }
        return AppCountryCacheService.getInstance().getCountryId(appId,
                AppAndCountryRefEnum.APP_COUNTRY_REL.getAppCountryRelEntityName());
    }

    /**
     * On a new record, fills each empty country field with the default country (the app's country
     * outside sitbs, else China) and an empty currency field with that country's currency.
     */
    public void setDefaultCountryAndCurrency(AbstractFormPlugin plugin, List<String> countryFieldKeys) {
        IFormView view = plugin.getView();
        DynamicObject data = view.getModel().getDataEntity();
        if (data.getLong("id") != 0L) {
            return;
        }
        String appId = view.getFormShowParameter().getAppId();
        Long countryId = HRStringUtils.equals(SITBS, view.getFormShowParameter().getCheckRightAppId())
                ? null : getCountryIdByAppId(appId);
        long defaultCountry = countryId == null ? DEFAULT_COUNTRY_ID : countryId;
        for (String key : countryFieldKeys) {
            if (data.containsProperty(key) && data.get(key) == null) {
                view.getModel().setValue(key, defaultCountry);
            }
        }
        DynamicObject country = data.containsProperty(countryFieldKeys.get(0)) ? data.getDynamicObject(countryFieldKeys.get(0)) : null;
        if (country != null && data.containsProperty(CURRENCY) && data.get(CURRENCY) == null
                && country.getDynamicObject(CURRENCY) != null) {
            view.getModel().setValue(CURRENCY, country.getDynamicObject(CURRENCY));
        }
    }
}
