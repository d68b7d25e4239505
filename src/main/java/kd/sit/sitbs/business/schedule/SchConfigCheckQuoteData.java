package kd.sit.sitbs.business.schedule;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * Checks whether business data references a schedule configuration before it is disabled or
 * unaudited. The entity and field that may reference it are those of the configuration's use
 * object (useobj.entity, useobj.fieldkey).
 */
public final class SchConfigCheckQuoteData {
    private static final String PROJECT = "sit-sitbs-business";

    private SchConfigCheckQuoteData() {
    }

    /**
     * True when the operation may go ahead: nothing references the configuration. When something
     * does, asks the user on the view with a Yes/No box whose callback id is the operate key plus
     * "_schConfig", answered to the plug-in of that name, and returns false.
     */
    public static boolean checkQuoteDataById(IFormView view, String operateKey, Object pkId, String pluginName) {
        DynamicObjectCollection configs = new HRBaseServiceHelper("sitbs_schplancfg").queryOriginalCollection(
                "id,useobj.entity,useobj.fieldkey", new QFilter[]{new QFilter("id", "=", pkId)});
        if (configs.isEmpty()) {
            return true;
        }
        String entity = configs.get(0).getString("useobj.entity");
        String fieldKey = configs.get(0).getString("useobj.fieldkey");
        if (SITStringUtils.isEmpty(entity) || SITStringUtils.isEmpty(fieldKey)) {
            return true;
        }
        boolean referenced;
        try {
            referenced = QueryServiceHelper.exists(entity, new QFilter[]{new QFilter(fieldKey, "=", pkId)});
        } catch (RuntimeException e) {
            view.showTipNotification(ResManager.loadKDString("检查到实体标识为{0}的适用对象配置异常，无法查询引用状态，请联系管理员。",
                    "SchConfigCheckQuoteData_0", PROJECT, entity));
            return false;
        }
        if (!referenced) {
            return true;
        }
        String operation = "disable".equals(operateKey)
                ? ResManager.loadKDString("禁用", "SchConfigCheckQuoteData_1", PROJECT)
                : ResManager.loadKDString("反审核", "SchConfigCheckQuoteData_2", PROJECT);
        view.showConfirm(ResManager.loadKDString("调度配置已被业务数据引用，确定要{0}吗？", "SchConfigCheckQuoteData_3", PROJECT, operation),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(operateKey + "_schConfig", pluginName));
        return false;
    }
}
