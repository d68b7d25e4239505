/*
 * Shows the social insurance formula list and fills its "resultitem.name" column from the
 * referenced insurance item. For each page, beforePackageData loads the page's formulas with their
 * resultitemid in one query, then the names of those items in a second query, and caches the
 * result as formula id to item name. packageData then reads that cache row by row, so it depends
 * on beforePackageData having run for the same page. The other two overrides only adjust the view:
 * one hides a toolbar item on history lists, the other resets the default of the createorg.name
 * common filter.
 */
package kd.sit.sitbs.formplugin.web.sinsurformula;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * 社保算法列表
 */
public final class SinsurCalFormulaList extends HRDataBaseList {

    /**
     * Holds the formula id to item name map for the current page only. beforePackageData writes it
     * and packageData reads it.
     */
    private Map<Long, String> formulaAndRefsiItemNameMap = new NullableConcurrentHashMap<>(true);

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection rows = event.getPageData();

        // An empty page returns early and leaves the map from the previous page in place.
        if (rows == null || rows.isEmpty()) {
            return;
        }

        try {
            // Keys the rows by id and keeps the first row on duplicate ids, so the id set given to
            // the IN filter has no repeats.
            Map<Long, DynamicObject> pkIdMap = rows.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (oldVal, newVal) -> oldVal));
            List<DynamicObject> formulaObjs = HRBaseServiceHelper.create("sitbs_sinsurformula")
                    .queryOriginalCollection("id,resultitemid",
                            new QFilter("id", "in", pkIdMap.keySet()).toArray());
            // A null result becomes an empty list, so the stream below yields an empty map.
            if (formulaObjs == null) {
                formulaObjs = Collections.emptyList();
            }
            // Formulas whose resultitemid is empty are dropped. For example, formula 10 with item
            // 7 and formula 11 with no item give {10=7}.
            Map<Long, Long> formulaIdAndRefItemIdMap = formulaObjs.stream().filter(formulaDyObj -> HRStringUtils.isNotEmpty(formulaDyObj.getString("resultitemid"))).collect(Collectors.toMap(formulaDyObj -> formulaDyObj.getLong("id"),
                    formulaDyObj -> formulaDyObj.getLong("resultitemid"), (oldVal, newVal) -> oldVal));

            // Loads every referenced item in one query instead of one query per row.
            DynamicObject[] siItemDyObjs = HRBaseServiceHelper.create("sitbs_insuranceitem")
                    .queryOriginalArray("id,name",
                            new QFilter("id", "in", formulaIdAndRefItemIdMap.values()).toArray());
            if (siItemDyObjs == null) {
                siItemDyObjs = new DynamicObject[0];
            }
            Map<Long, String> siItemInfo = Arrays.stream(siItemDyObjs).collect(Collectors.toMap(siItemDyObj -> siItemDyObj.getLong("id"),
                    siItemDyObj -> siItemDyObj.getString("name"), (oldVal, newVal) -> oldVal));

            // Replaces the previous page's map with a new one before filling it.
            formulaAndRefsiItemNameMap = new NullableConcurrentHashMap<>(16, true);
            formulaIdAndRefItemIdMap.forEach((formulaId, siItemId) -> {
                String siItemName = siItemInfo.get(siItemId);
                // Only non-empty names are stored. A formula whose item is missing or unnamed has
                // no entry, so its column keeps the default value.
                if (HRStringUtils.isNotEmpty(siItemName)) {
                    formulaAndRefsiItemNameMap.put(formulaId, siItemName);
                }
            });
        } catch (final Throwable throwable) {
            // Any failure in the queries above is rethrown as a business exception that carries
            // the original cause and message.
            throw new KDBizException(throwable, new ErrorCode("", throwable.getMessage()));
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        switch (columnDesc.getKey()) {
            case "resultitem.name":
                Long billId = event.getRowData().getLong("id");
                // A formula with no cached name leaves the platform's formatted value unchanged.
                String siItemName = formulaAndRefsiItemNameMap != null ? formulaAndRefsiItemNameMap.get(billId) : null;
                if (siItemName != null) {
                    event.setFormatValue(siItemName);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // BaseDataHisHelper decides whether the view is showing history data; only then is
        // "baritemap1" hidden.
        boolean isHisList = BaseDataHisHelper.isHisList(getView());
        if (isHisList) {
            getView().setVisible(false, "baritemap1");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (commonFilterColumnList != null) {
            for (FilterColumn listFilter : commonFilterColumnList) {
                // The cast assumes that every common filter column is a CommonFilterColumn.
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String fieldName = commFilter.getFieldName();
                if ("createorg.name".equals(fieldName)) {
                    // 清空默认值
                    commFilter.setDefaultValues(new Object[]{""});
                }
            }
        }
    }
}
