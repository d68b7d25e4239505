/*
 * Fills the "resultitem.name" column of the tax calculation formula list with the name of the tax
 * item each formula produces. beforePackageData runs once per page: it queries the page's formulas
 * for their resultitemid, then queries those tax items for their names, and replaces the shared
 * map field with formula id to item name. packageData runs per cell and only reads that map, so it
 * relies on beforePackageData having run for the same page. The plugin also pins the number and
 * name columns in the bos_list form, hides the version compare button, and gives the creating-org
 * common filter an empty default.
 */
package kd.sit.sitbs.formplugin.web.formula;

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
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @描述:计算公式列表插件
 *
 */
public final class TaxCalFormulaList extends HRDataBaseList {
    
    /**
     * Comma-joined column keys to pin. The check in beforeCreateListColumns is a substring
     * containment test on this text, not a split into separate keys.
     */
    private static final String FIXED_COLUMNS = "number,name";

    //计算公式引用的计算项名称 缓存
    private Map<Long,String> formulaAndRefTaxItemNameMap = new NullableConcurrentHashMap<>(true);

    @Override
    public void beforePackageData(final BeforePackageDataEvent event) {

        //列表数据 公式和计算项的对应关系
        final DynamicObjectCollection rows = event.getPageData();
        // An empty page returns early and keeps the map from the previous page.
        if(rows == null || rows.isEmpty()){
            return;
        }
        try {

            //根据公式id集合查询关系
            final Map<Long,DynamicObject> pkIdMap = rows.stream()
                    .collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (r1, r2) -> r1));
            List<DynamicObject> formulaObjs = HRBaseServiceHelper.create("sitbs_taxcalformula").queryOriginalCollection("id,resultitemid", new QFilter("id", "in", pkIdMap.keySet()).toArray());
            if(formulaObjs == null) {
                formulaObjs = Collections.emptyList();
            }

            // Formulas with an empty resultitemid are dropped before getLong is called on them.
            // Duplicate formula ids keep the first mapping.
            final Map<Long,Long> formulaIdAndRefItemIdMap =  formulaObjs.stream().filter(formulaDyObj -> HRStringUtils.isNotEmpty(formulaDyObj.getString("resultitemid"))).collect(Collectors.toMap(formulaDyObj -> formulaDyObj.getLong("id"),
                    formulaDyObj -> formulaDyObj.getLong("resultitemid"), (r1, r2) -> r1));

            //根据计算项ID集合查询名称
            DynamicObject[] taxItemDyObjs = HRBaseServiceHelper.create("sitbs_taxitem").queryOriginalArray("id,name", new QFilter("id", "in", formulaIdAndRefItemIdMap.values()).toArray());
            // A null result is treated as no tax items, so the name map below is empty.
            if(taxItemDyObjs == null) {
                taxItemDyObjs = new DynamicObject[0];
            }
            final Map<Long,String> taxItemInfo = Arrays.stream(taxItemDyObjs).collect(Collectors.toMap(taxItemDyObj -> taxItemDyObj.getLong("id"),
                    taxItemDyObj -> taxItemDyObj.getString("name"), (r1, r2) -> r1));

            //创建暂存
            formulaAndRefTaxItemNameMap = new NullableConcurrentHashMap<>(16, true);
            // Only formulas whose item name was found and is non-empty get an entry. For example,
            // formula 10 pointing to item 5 with no name found gets no entry, and its cell keeps
            // the value set by the superclass.
            formulaIdAndRefItemIdMap.forEach((formulaId, taxItemId) -> {
                final String taxItemName = taxItemInfo.get(taxItemId);
                if(HRStringUtils.isNotEmpty(taxItemName)){
                    formulaAndRefTaxItemNameMap.put(formulaId, taxItemName);
                }
            });

        } catch (Throwable throwable) {
            // Any failure, including a query error, is rethrown as a business
            // exception that carries the original message and an empty error code.
            throw new KDBizException(throwable,new ErrorCode("",throwable.getMessage()));
        }
    }

    @Override
    public void packageData(final PackageDataEvent event) {
        super.packageData(event);
        final AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        switch (columnDesc.getKey()) {
            case "resultitem.name" -> {//计算项名称

                final Long billId = event.getRowData().getLong("id");

                // A missing entry breaks out and leaves the formatted value set by
                // super.packageData unchanged.
                final String taxItemName = formulaAndRefTaxItemNameMap != null ? formulaAndRefTaxItemNameMap.get(billId) : null;
                if(taxItemName == null){
                    break;
                }
                event.setFormatValue(taxItemName);
                break;
            }
            default -> {
            }
        }
    }

    /**
     * 锁指定列
     * @param args
     */
    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        // Pinning applies only when the list is shown in the standard bos_list form.
        if("bos_list".equals(this.getView().getFormShowParameter().getFormId())){
            final List<IListColumn> columns = args.getListColumns();
            //锁指定列
            columns.forEach(column -> {
                if(FIXED_COLUMNS.contains(column.getListFieldKey())){
                    column.setFixed(true);
                }
            });
        }
    }

    /**
     * 隐藏版本更新
     * @param event
     */
    @Override
    public void afterBindData(final EventObject event) {
        super.afterBindData(event);
        // The button is hidden again on every data bind, after the superclass has bound the data.
        this.getView().setVisible(Boolean.FALSE, "versionchangecomparebtn");
    }

    /**
     * 设置创建组织默认值
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if(commonFilterColumnList != null){
            for (final FilterColumn listFilter : commonFilterColumnList) {
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                final String fieldName = commFilter.getFieldName();
                if(fieldName.equals("createorg.name")){
                    // For the createorg.name filter, the default becomes an array holding one
                    // empty string.
                    commFilter.setDefaultValues(new Object[]{""});
                }
            }
        }
    }

}
