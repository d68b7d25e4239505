/*
 * Adapts the tree list of insurance parameter items, whose tree nodes are insurance types.
 * initialize runs only when the entity id does not contain "f7": it hides the new, edit and delete
 * buttons and the containment checkboxes, changes the search hint, and limits the tree to the
 * app's country for apps other than sitbs. beforeDoOperation stops "new" on the root node,
 * rebuilds the tree on refresh for the template tree list, and on delete calls ignoreRefEntityIds.
 * InsuranceItemEdit calls that same static helper for its own deletes.
 */
package kd.sit.sitbs.formplugin.web.sinsuritem;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

import org.apache.commons.lang.StringUtils;

/**
 * 社保参数项列表页面
 */
public final class InsuranceItemList extends AbstractTreeListPlugin {

    private static final Log LOGGER = LogFactory.getLog(InsuranceItemList.class);

    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";

    @Override
    public void initialize() {
        super.initialize();

        String entityId = getView().getEntityId();
        // 判断是弹窗应用还是普通应用
        if (entityId.contains("f7")) {
            return;
        }

        getView().setVisible(false, "iscontainnow");
        getView().setVisible(false, "iscontainlower");
        getView().setVisible(false, BTN_NEW);
        getView().setVisible(false, BTN_EDIT);
        getView().setVisible(false, BTN_DEL);

        // 树形搜索修改提示信息
        LocaleString localeString = ResManager.getLocaleString("请输入险种名称", "InsuranceTypeProList_0", "sit-sitbs-formplugin");
        // Sets the "emptytip" property of the "searchap" control through a metadata update, so
        // only the hint text changes.
        Map<String, Object> searchApCtrl = Maps.newHashMapWithExpectedSize(1);
        searchApCtrl.put("emptytip", localeString);
        getView().updateControlMetadata("searchap", searchApCtrl);

        // 非sitbs应用时，按应用对应的国家过滤险种树
        String appKey = this.getView().getFormShowParameter().getCheckRightAppId();
        Long countryId;
        // The country is looked up only when the app is not sitbs. A null country id adds no tree
        // filter.
        if (!HRStringUtils.equals("sitbs", appKey) && (countryId = SInsuranceCommonService.getCountryIdByAppId(this.getView().getFormShowParameter().getAppId())) != null) {
            getTreeModel().getTreeFilter().add(new QFilter("country.id", "=", countryId));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        String entityName = getModel().getDataEntityType().getName();
        switch (operateKey) {
            case "new":
                ITreeModel treeModel = getTreeModel();
                String currentNodeId = (String) treeModel.getCurrentNodeId();
                // 如果选中的是根节点,则不能进行新增
                if (treeModel.getRoot().getId().equals(currentNodeId)) {
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请选择一个险种。", "InsuranceTypeProList_1",
                            "sit-sitbs-formplugin"));
                }
                break;
            case "refresh":
                if (StringUtils.equals("bos_templatetreelist", entityName)) {
                    // 刷新
                    this.initializeTree(new EventObject(new Object()));
                }
                break;
            case "delete":
                super.beforeDoOperation(args);
                ignoreRefEntityIds(formOperate);
                break;
            default:
                break;
        }
    }

    /**
     * 社保参数项排除关联实体
     * @param formOperate 当前操作
     */
    public static void ignoreRefEntityIds(FormOperate formOperate) {
        // Joins the five entity names with commas and stores them as the operation option variable
        // "ignorerefentityids".
        StringJoiner ignoreEntityNames = new StringJoiner(",");
        ignoreEntityNames.add("hcsi_calperson");
        ignoreEntityNames.add("hcsi_calperson_tpl");
        ignoreEntityNames.add("hcsi_sinsuradjrec");
        ignoreEntityNames.add("hsas_insurancedata");
        ignoreEntityNames.add("hcsi_dclperson");
        formOperate.getOption().setVariableValue("ignorerefentityids", ignoreEntityNames.toString());
    }
}
