/*
 * Changes the welfare payer list's filter panel: it clears the default value of the org.name
 * common filter and scopes F7 lookups opened from the filter container.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.helper.listpage.FilterContainerListHelper;

/**
 * 扣缴义务人列表插件，福利缴纳
 */
public final class WelfarePayerList extends HRDataBaseList implements FilterContainerInitListener {

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // Only the org.name column loses its default, so the list opens without a preset org
            // filter.
            if(HRStringUtils.equals(commonFilterColumn.getFieldName(),"org.name")) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Adds filters for the referenced entity to the lookup's existing QFilters, based on the
        // billlistap list and the fixed value "31".
        FilterContainerListHelper.setQFilters(this.getControl("billlistap"), args.getQfilters(), args.getRefEntityId(), "31");
    }

}
