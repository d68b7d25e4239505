/*
 * List plugin that checks the hisPage custom parameter before the list columns are built. On the
 * version list, revise-version or version page, it hides btlhiscompare and removes every operation
 * column.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandardcfg;

import java.util.Map;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListOperationColumn;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 五险一金 标准配置列表界面
 */
public final class SInsuranceStandardCfgList extends HRDataBaseList {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The page kind comes from the caller's custom parameters, and only these three values
        // trigger the change.
        String hisPage = (String) customParams.get("hisPage");
        if (HRStringUtils.equals(HisPageEnum.VERSION_LIST_PAGE.getPage(), hisPage) ||
                HRStringUtils.equals(HisPageEnum.REVISE_VERSION_PAGE.getPage(), hisPage) ||
                HRStringUtils.equals(HisPageEnum.VERSION_PAGE.getPage(), hisPage)) {
            this.getView().setVisible(Boolean.FALSE,new String[]{"btlhiscompare"});

            //移除操作列
            args.getListColumns().removeIf(iListColumn -> iListColumn instanceof ListOperationColumn);
        }

    }


}
