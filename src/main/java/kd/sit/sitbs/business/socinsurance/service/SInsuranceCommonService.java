package kd.sit.sitbs.business.socinsurance.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkService;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.sitbs.business.multiview.AppAndCountryRefEnum;
import kd.sit.sitbs.business.multiview.AppCountryCacheService;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;

/**
 * Common services of the social insurance pages; it hands out the insurance items' precision and rounding
 * as the SDK's {@link InsuredStandard}.
 */
@SdkService
public final class SInsuranceCommonService {
    /** The default country of the sitbs app: China. */
    public static final long DEFAULT_COUNTRY_ID = SInsuranceConstants.COUNTRY_ID_CHINA;
    private static final String SITBS = "sitbs";
    private static final String CURRENCY = "currency";
    /** The BigDecimal rounding constants run from ROUND_UP (0) to ROUND_UNNECESSARY (7). */
    private static final int ROUNDING_CONSTANTS = 8;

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

    /**
     * Locks the fields every social insurance base data page shares and that are not edited
     * there: the country, which the page's data comes with.
     */
    public void lockCommonFields(IFormView view) {
        if (view.getModel().getDataEntityType().getProperty("country") != null) {
            view.setEnable(Boolean.FALSE, "country");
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
     * The precision and rounding of every insurance item, by item id: the scale of its precision (0 without
     * one) and its rounding as a BigDecimal rounding constant, half up when its rounding names no mode. The
     * number of a rounding (sitbs_dataround) names its mode without the underscore: HALFUP, UP, DOWN, ...
     */
    public static Map<Long, InsuredStandard> getInsuranceItemInfo() {
        Map<Long, InsuredStandard> info = new HashMap<>();
        for (DynamicObject item : new HRBaseServiceHelper("sitbs_insuranceitem").query("id,dataprecision,dataround",
                new QFilter[0])) {
            String round = item.getString("dataround.number");
            int dataRound = BigDecimal.ROUND_HALF_UP;
            for (int mode = 0; mode < ROUNDING_CONSTANTS; mode++) {
                if (RoundingMode.valueOf(mode).name().replace("_", "").equals(round)) {
                    dataRound = mode;
                }
            }
            info.put(item.getLong("id"), new InsuredStandard(item.getInt("dataprecision.scale"), dataRound));
        }
        return info;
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
