/*
 * List plugin for insurance schemes that limits country handling when the permission app id is not
 * "sitbs". In that case it turns off filtering and ordering on the country column, removes the
 * country field from the scheme and common filter panels, and restricts rows to the country found
 * for the app. Field names come from getCustomCountryName: the key "country.name" is used for
 * columns and filter fields, and the value "country" is used for the query filter.
 */
package kd.sit.sitbs.formplugin.web.sinsur;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * 社保/商保/公积金险种方案列表插件
 */
public class SInsurCountryHandelList extends HRDataBaseList implements FilterContainerInitListener {

    @Override
    public void initialize(){
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Registering this class makes filterContainerInit run; without the filtercontainerap
        // control the filter panel is left unchanged.
        if(filterContainer!=null){
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String appKey = this.getView().getFormShowParameter().getCheckRightAppId();
        //非sitbs应用时
        if(!HRStringUtils.equals("sitbs", appKey)){
            //隐藏country字段
            IListColumn countryListColumn = args.getListColumn(this.getCustomCountryName().entrySet().iterator().next().getKey());
            // getListColumn may return null when no column has this key, and then nothing changes.
            if(countryListColumn != null){
                countryListColumn.setColumnFilter(false);
                countryListColumn.setColumnOrderAndFilter(false);
            }
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        String appKey = this.getView().getFormShowParameter().getCheckRightAppId();

        //非sitbs应用时
        if(!HRStringUtils.equals("sitbs", appKey)){
            //隐藏country字段
            for(Iterator<FilterColumn> schemeFilterColumnIterator = schemeFilterColumns.iterator(); schemeFilterColumnIterator.hasNext();){
                FilterColumn schemeFilterColumn = schemeFilterColumnIterator.next();
                if(schemeFilterColumn.getFieldName().equals(this.getCustomCountryName().entrySet().iterator().next().getKey())){
                    schemeFilterColumnIterator.remove();
                    break;
                }
            }
            for(Iterator<FilterColumn> commonFilterColumnIterator = commonFilterColumns.iterator(); commonFilterColumnIterator.hasNext();){
                FilterColumn commonFilterColumn = commonFilterColumnIterator.next();
                if(commonFilterColumn.getFieldName().equals(this.getCustomCountryName().entrySet().iterator().next().getKey())){
                    commonFilterColumnIterator.remove();
                    break;
                }
            }

        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        //获取校验权限的应用ID
        String appKey = this.getView().getFormShowParameter().getCheckRightAppId();
        //非sitbs应用时按应用对应的国家过滤
        if(!HRStringUtils.equals("sitbs", appKey)){
            // The country is looked up by getAppId, not by the permission app id checked above. A
            // null result adds no country restriction.
            Long countryId = SInsuranceCommonService.getCountryIdByAppId(this.getView().getFormShowParameter().getAppId());
            if(countryId!=null){
                List<QFilter> qFilterList = event.getQFilters();
                // Passes the query field "country" and the found id to UpdateQFilterHelper along
                // with the list's current filters.
                UpdateQFilterHelper.updateQFilter(qFilterList,this.getCustomCountryName().entrySet().iterator().next().getValue(),countryId);
            }
        }
    }

    /**
     * Callers read only the first entry via iterator().next(), so an override must return a map
     * with exactly one entry.
     */
    protected Map<String,String> getCustomCountryName(){
        Map<String,String> resultMap = new HashMap<>(1);
        resultMap.put("country.name","country");
        return resultMap;
    }
}
