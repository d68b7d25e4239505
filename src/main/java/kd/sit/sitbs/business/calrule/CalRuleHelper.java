package kd.sit.sitbs.business.calrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * Data of tax calculation rules (sitbs_calrule) and of the tax calculation formulas they list.
 */
public final class CalRuleHelper {
    private static final String CAL_RULE = "sitbs_calrule";
    private static final String FORMULA = "sitbs_taxcalformula";
    private static final String TAX_ITEM = "sitbs_taxitem";
    private static final String RESULT_ITEM_ID = "resultitemid";
    private static final String BOID = "boid";

    private CalRuleHelper() {
    }

    /**
     * Whether the rule may take the tax category: no current version of another rule of the same
     * create org holds it. Versions of the rule itself (same boid) do not count.
     */
    public static boolean checkTaxCategoryAndCalrule(long taxCategoryId, long calRuleId, long createOrgId) {
        HRBaseServiceHelper rules = HRBaseServiceHelper.create(CAL_RULE);
        QFilter filter = new QFilter("taxcategory", "=", taxCategoryId);
        filter.and(new QFilter("createorg", "=", createOrgId));
        filter.and(new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode()));
        filter.and(new QFilter("id", "!=", calRuleId));
        DynamicObject rule = rules.queryOne(BOID, calRuleId);
        long boid = rule == null ? 0L : rule.getLong(BOID);
        if (boid > 0L) {
            filter.and(new QFilter(BOID, "!=", boid));
            filter.and(new QFilter("id", "!=", boid));
        }
        return !rules.isExists(filter.toArray());
    }

    /** The current version of the rule with that boid, or null. */
    public static DynamicObject getCurrentVersionDy(Long boid) {
        QFilter filter = new QFilter(BOID, "=", boid);
        filter.and(new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode()));
        return HRBaseServiceHelper.create(CAL_RULE).queryOne("countrytype,country,currency,taxcategory,createorg", filter.toArray());
    }

    /** Opens the formula in view status, captioned with its name. */
    public static void openFormulaSettingPage(IFormView view, long formulaId, String formulaName) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(FORMULA);
        parameter.setPkId(formulaId);
        parameter.setCaption(formulaName);
        parameter.setStatus(OperationStatus.VIEW);
        view.showForm(parameter);
    }

    /** The formulas with those ids, in a list the checks below may shrink. */
    public static List<DynamicObject> getFormulaDys(Object[] formulaIds) {
        DynamicObject[] formulas = HRBaseServiceHelper.create(FORMULA).query("id,number,name,resultitemid",
                new QFilter("id", "in", formulaIds).toArray());
        return new ArrayList<>(Arrays.asList(formulas));
    }

    /** Moves out to unPassEntryFormulaDys the formulas whose tax item a row of the entry already has. */
    public static void checkEntryFormula(List<DynamicObject> formulaDys, List<DynamicObject> unPassEntryFormulaDys,
            DynamicObjectCollection entryRows) {
        Set<Long> usedItems = entryRows.stream().map(row -> row.getLong("taxitem.id")).collect(Collectors.toSet());
        moveOut(formulaDys, unPassEntryFormulaDys, formula -> formula.getLong(RESULT_ITEM_ID) != 0L
                && usedItems.contains(formula.getLong(RESULT_ITEM_ID)));
    }

    /** Moves out to unPassFormulaDys every formula whose tax item another formula of the list also has. */
    public static void checkSameTaxItemFormula(List<DynamicObject> formulaDys, List<DynamicObject> unPassFormulaDys) {
        Map<String, Long> counts = formulaDys.stream().map(formula -> formula.getString(RESULT_ITEM_ID))
                .filter(HRStringUtils::isNotEmpty).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        moveOut(formulaDys, unPassFormulaDys, formula -> counts.getOrDefault(formula.getString(RESULT_ITEM_ID), 0L) > 1L);
    }

    /** The tax items of the tax category in the country. */
    public static DynamicObject[] getTaxItemsByTaxCategoryIdAndCountry(long taxCategoryId, long countryId) {
        QFilter filter = new QFilter("taxcategory", "=", taxCategoryId);
        filter.and(new QFilter("country", "=", countryId));
        return HRBaseServiceHelper.create(TAX_ITEM).query("id", filter.toArray());
    }

    /**
     * The filters on formulas that a rule of the create org may use: the org's own and shared
     * ones. The app's data permissions set no further limit on formulas.
     */
    public static List<QFilter> getFormulaQFilter(String appId, long createOrgId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(SITPermissionServiceHelper.getBaseDataFilter(FORMULA, createOrgId));
        return filters;
    }

    private static void moveOut(List<DynamicObject> from, List<DynamicObject> to, Predicate<DynamicObject> test) {
        List<DynamicObject> out = from.stream().filter(test).collect(Collectors.toList());
        from.removeAll(out);
        to.addAll(out);
    }
}
