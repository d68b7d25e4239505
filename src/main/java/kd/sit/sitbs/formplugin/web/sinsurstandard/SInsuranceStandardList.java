/*
 * Adjusts the social insurance standard list before its columns are built. It always hides the
 * insertdatabtn button. When the list is opened as a version history page, it also removes the
 * description column. A version history page is detected through the hisPage custom parameter.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 社保标准定义维护的List插件
 */
public final class SInsuranceStandardList extends HRDataBaseList {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        this.getView().setVisible(Boolean.FALSE, "insertdatabtn");
        // 判断是否为历史数据列表
        boolean isHisList = this.isHisList(this.getView());
        if(isHisList){
            // 获取对应的列信息
            List<IListColumn> columnList = args.getListColumns();
            // An explicit iterator is used so matching columns can be removed while looping
            // without a concurrent modification error.
            Iterator<IListColumn> iterator = columnList.iterator();
            while (iterator.hasNext()){
                IListColumn column = iterator.next();
                String listFieldKey = column.getListFieldKey();
                if("description".equals(listFieldKey)){
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 判断是否为历史数据列表
     * @return true为历史列表
     */
    private boolean isHisList(IFormView view){
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // Comparing from the enum side means a missing hisPage parameter yields false rather than
        // an exception.
        return HisPageEnum.VERSION_LIST_PAGE.getPage().equals(params.get("hisPage"));
    }
}
