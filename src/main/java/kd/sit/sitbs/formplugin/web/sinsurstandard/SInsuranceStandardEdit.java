/*
 * Drives an edit page for a social insurance standard, where a tree lists insurance types and
 * clicking a node loads an embedded child form showing that type's dimension and item columns.
 * Per-page state lives in two places: a StandardDimCollDTO in an app cache named after the page
 * id, and a JSON object in the page cache holding the current node's type id, the child page id
 * and a line count. On first bind the DTO is filled from the "stdentryentity" rows, or from a
 * default set of types for new data, and the tree is then built from the DTO's type ids in their
 * stored order. Tree changes run through buildInsurTypeTree, updateInsurTypeTree, a programmatic
 * node click, showViewForCurrNode and buildEntityView. Before save-like operations, showConfirm
 * compares the cached columns with freshly loaded configuration, and it can cancel the operation
 * and re-invoke it once the user confirms.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.enums.ZhInsurTypeEnum;
import kd.sit.sitbp.common.util.ReflectUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardInsurDimDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardResultDTO;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.business.socinsurance.standard.helper.SocInsuranceStandardHelper;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;
import kd.sit.sitbs.business.socinsurance.standardcfg.service.SocInsuranceStandardCfgService;

public final class SInsuranceStandardEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TreeNodeClickListener {

    private static final Log LOGGER = LogFactory.getLog(SInsuranceStandardEdit.class);

    /**
     * Used both as button keys for click listeners and as operation keys in beforeDoOperation;
     * updateBtnView shows and enables these two only on edit pages.
     */
    private static final String ADD_INSUR_TYPE = "addinsurtype";
    private static final String DEL_INSUR_TYPE = "delinsurtype";
    /**
     * Page-cache flag, always suffixed with the page id. A value of "true" makes the next
     * beforeBindData rebuild the tree from the default types on a normal page, or re-check the
     * configuration on a history page. The flag is removed once it has been handled.
     */
    private static final String IS_CREATE_DATA_FIRST = "is_create_data_first";
    /**
     * Page-cache key suffixed with the page id. Any value other than "false", including no value,
     * makes beforeBindData reload the DTO from the entry rows. setFirstCache writes "false", so
     * the reload happens only on the first bind.
     */
    private static final String IS_FIRST_LOAD_DATA_FROM_RESULT_TABLE = "is_first_load_data_from_result_table";
    /**
     * Prefixed with the page id, this key holds the JSON object for the current tree node. The
     * object has properties "insurtype.id", SUB_PAGE_KEY and CURR_STORE_LINES_CACHE_KEY.
     */
    private static final String CURR_TREE_NODE_INFO_CACHE_KEY = "curr_tree_node_cache_key";
    /**
     * JSON property that holds the page id of the embedded child form, which getChildView uses to
     * look up the child view.
     */
    private static final String SUB_PAGE_KEY = "sub_page_key";
    /**
     * These two panel keys are always toggled opposite to each other by
     * showInsurStandardEntityView.
     */
    private static final String AP_FULL_PAGE_IF_EXISTS_DATA = "fullpage";
    private static final String AP_NULL_PAGE_IF_NOT_EXIST_DATA = "nullpage";
    /**
     * Serves three roles: the confirm-dialog callback id, the page-cache key suffix under which
     * the pending operation key is parked, and the operation-option variable that marks a
     * re-invoked operation so it skips the change check.
     */
    private static final String CALLBACK_ID_BEFORE_SAVE_COMMON = "callback_id_before_save_common";
    /**
     * Property in the current-node JSON object; confirmCallBack writes 1 here through
     * updateCurrTreeNodeInfoCache.
     */
    private static final String CURR_STORE_LINES_CACHE_KEY = "storeLines";
    private static final String KEY_MOVE_UP = "moveup";
    private static final String KEY_MOVE_DOWN = "movedown";
    /**
     * Ids of the insurance types that populate the tree when a record is created.
     * getInsurTypeInfoDys queries them with the enable-and-audit flag set.
     */
    private static final Set<Long> DEFAULT_VIEW_ZH_INSUR_TYPE_ID_SET = ImmutableSetUtil.of(ZhInsurTypeEnum.ENDOWMENT_INSURANCE.getId(),
            ZhInsurTypeEnum.MEDICAL_INSURANCE.getId(), ZhInsurTypeEnum.UNEMPLOYMENT_INSURANCE.getId(), ZhInsurTypeEnum.EMPLOYMENT_INSURANCE.getId(),
            ZhInsurTypeEnum.MATERNITY_INSURANCE.getId(), ZhInsurTypeEnum.Housing_Provident_Fund.getId());

    /**
     * Basedata fields that are disabled on history pages, both in setView and after the "change"
     * operation.
     */
    private static final List<String> DISABLE_FIELDS = Arrays.asList("createorg", "insurarea");

    /**
     * Registers F7, click and tree-node listeners, so later events from these controls reach this
     * plugin.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // F7 opening for these four fields goes to beforeF7Select, which adds filters only for
        // "insurarea" and "mulstddimdy".
        SInsuranceCommonService.createInstance().multiSetBeforeF7SelectListener(this, "country", "insurtype", "insurarea", "mulstddimdy");
        // Of these keys, "adddata", "refresh_page", moveup and movedown are handled in click. The
        // add/delete type and add/delete line keys are handled as operations in beforeDoOperation.
        addClickListeners(ADD_INSUR_TYPE, DEL_INSUR_TYPE, "addline", "delline", "adddata", "refresh_page", KEY_MOVE_UP, KEY_MOVE_DOWN);
        TreeView insurTypeTreeView = this.getView().getControl("insurtypetreeview");
        // updateInsurTypeTree also checks, through reflection, that this listener is still on the
        // tree after it rebuilds the nodes.
        insurTypeTreeView.addTreeNodeClickListener(this);
    }

    /**
     * Marks the page as newly created, so beforeBindData builds the default tree. The dirty flag
     * is cleared so an untouched new record does not count as changed.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        this.getPageCache().put(IS_CREATE_DATA_FIRST + this.getView().getPageId(), Boolean.TRUE.toString());
        this.getModel().setDataChanged(false);
    }

    /**
     * Common fields are locked every time the view is attached. On history pages the fields in
     * DISABLE_FIELDS are also disabled, and a control that is absent from the form is skipped.
     */
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        SInsuranceCommonService.createInstance().lockCommonFields(getView());
        if (BaseDataHisHelper.isHisPage(getView())) {
            for (String disableField : SInsuranceStandardEdit.DISABLE_FIELDS) {
                BasedataEdit basedataEdit = formView.getControl(disableField);
                if (null != basedataEdit) {
                    basedataEdit.setEnable(null, false, 0);
                }
            }

        }
    }

    /**
     * Runs in this order: lock the number, show the buttons, reload cached data from the rows
     * once, then handle new data, copy and first-bind tree building. setFirstCache at the end
     * stops later binds from reloading rows over edits made on the page.
     */
    @Override
    public void beforeBindData(EventObject event) {
        // A non-zero primary key means the record is already saved, so its number is disabled
        // through both the control and the view.
        if(!Long.valueOf(0L).equals(this.getModel().getDataEntity(true).getPkValue())) {
            TextEdit textEdit = this.getControl("number");
            textEdit.setEnable(null, false, 0);
            getView().setEnable(Boolean.FALSE, new String[]{"number"});
        }
        // Version-editing pages reuse the new-data flag, so they enter the history branch below
        // and have their configuration re-checked.
        if (isEditVersionPage()) {
            getPageCache().put(IS_CREATE_DATA_FIRST + getView().getPageId(), Boolean.TRUE.toString());
        }
        updateBtnView();
        // The full data panel is shown by default; showViewForCurrNode later swaps it for the
        // empty panel if the selected type has no columns.
        showInsurStandardEntityView(Boolean.TRUE, Boolean.TRUE);
        IPageCache pageCache = this.getPageCache();
        // first load, update cache from result table to cache
        if (!Boolean.FALSE.toString().equals(pageCache.get(IS_FIRST_LOAD_DATA_FROM_RESULT_TABLE + getView().getPageId()))) {
            updateResultDataToCache();
        }

        // is create new data
        if (Boolean.TRUE.toString().equals(pageCache.get(IS_CREATE_DATA_FIRST + getView().getPageId()))) {
            // Normal new record: clear and hide the dimension selector, load the default types
            // into the cache and the tree, then open the child view for the focused node. The
            // early return skips the copy and first-bind handling below, which would otherwise
            // rebuild the same tree a second time.
            if (!BaseDataHisHelper.isHisPage(this.getView())) {
                this.clearDyMulStdDim();
                setStdDimDyVisiable(Boolean.FALSE);
                List<DynamicObject> insurTypeInfoDys = this.getInsurTypeInfoDys(true, null);
                List<Long> insurTypeIds = insurTypeInfoDys.stream().map(insurTypeInfoDy -> insurTypeInfoDy.getLong("id")).collect(Collectors.toList());
                this.updateInsurTypeInfoCache(insurTypeIds,true);
                this.buildInsurTypeTree(insurTypeInfoDys, true, null);
                this.buildEntityView(null);
                this.getModel().setDataChanged(false);
                setFirstCache();
                getPageCache().remove(IS_CREATE_DATA_FIRST + getView().getPageId());
                return;
            }
            // history page, so need to check if has changed
            boolean notChange = !showConfirm(null);
            if (notChange) {
                updateStdDim();
                this.getModel().setDataChanged(false);
            }
            getPageCache().remove(IS_CREATE_DATA_FIRST + getView().getPageId());
        }
        // This key comes after the page id, unlike the other flags. For a copied record, the type
        // info is reloaded for every type id the DTO took from the copied rows.
        String isFirstCopy = "isFirstCopy";
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy") && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstCopy))) {
            StandardDimCollDTO standardDimCollDTOFromCache = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId());
            updateInsurTypeInfoCache(standardDimCollDTOFromCache.getStandardInsurDimDTOMap().keySet(), false);
        }
        // On the first bind of any page the tree is rebuilt in the DTO's type order and the child
        // view opened. The flag is then set to "false", so later binds keep the tree as it stands.
        if (!Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstCopy))) {
            StandardDimCollDTO standardDimCollDTOFromCache = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId());
            Set<Long> insurTypeIdSet = standardDimCollDTOFromCache.getStandardInsurDimDTOMap().keySet();
            this.buildInsurTypeTree(null, false, insurTypeIdSet);
            this.buildEntityView(null);
            pageCache.put(this.getView().getPageId() + isFirstCopy, Boolean.FALSE.toString());
        }
        setFirstCache();
    }

    /**
     * trigger for tree node click event
     *
     * @param evt evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = ((Control)evt.getSource());
        if (SITStringUtils.equals(source.getKey(), "insurtypetreeview")) {
            Object nodeId = evt.getNodeId();
            this.showViewForCurrNode(nodeId);
        }
    }

    /**
     * Reacts to the dimension switch, the selected dimensions and the organisation fields, keeping
     * the cached DTO and the child view in step with the header.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String key = event.getProperty().getName();
        ChangeData[] changes = event.getChangeSet();
        ChangeData changeData;
        // Skips the view status, an empty change set, and changes whose non-null new value equals
        // the old one. A change to null is always handled, even when the old value was null.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus()) || ArrayUtils.isEmpty(changes) || (changeData = changes[0]) == null
                || changeData.getNewValue() != null && changeData.getNewValue().equals(changeData.getOldValue())) {
            return;
        }
        switch (key) {
            case "isstddimdy":
                // Switch turned on: show the selector and make it required, clear any earlier
                // selection, and write the switch state into the DTO for the current type.
                if (Boolean.TRUE.equals(changeData.getNewValue())) {
                    setStdDimDyVisiable(Boolean.TRUE);
                    clearDyMulStdDim();
                    updateDetailCache();
                } else {
                    // Switch turned off: remember whether any dimensions were selected before
                    // clearing them. The child view is rebuilt only when that was the case,
                    // because only then did the columns change.
                    boolean mulStdDimDyEmpty = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulstddimdy").isEmpty();
                    setStdDimDyVisiable(Boolean.FALSE);
                    clearDyMulStdDim();
                    updateDetailCache();
                    if(!mulStdDimDyEmpty) {
                        buildEntityView(null);
                    }
                }
                break;
            case "mulstddimdy":
                // Writes the new dimension selection into the DTO for the current type, then
                // reopens the child view so it shows the new columns.
                updateDetailCache();
                buildEntityView(null);
                break;
            case "createorg":
            case "useorg":
                // Only for unsaved, non-history records. The cached DTO is dropped and the
                // new-data flag set, so the next beforeBindData loads the default types again.
                if (!BaseDataHisHelper.isHisPage(this.getView()) && this.getModel().getDataEntity().getPkValue().equals(0L)) {
                    IHRAppCache appCache = HRAppCache.get("insur_type_cache_key" + this.getView().getPageId());
                    appCache.remove("insur_type_cache_key");
                    this.getPageCache().put(IS_CREATE_DATA_FIRST + this.getView().getPageId(), Boolean.TRUE.toString());
                    this.getView().updateView();
                    this.getModel().setDataChanged(false);
                }
                break;
            default:
                break;
        }
        // In view status this clears any dirty flag that the handling above may have set.
        this.updateDataChanged();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "adddata":
                this.openInsurTypePage();
                break;
            case "refresh_page":
                // Re-renders the node that currently has focus; when no node has focus nothing
                // happens.
                TreeView insurTypeTreeView = this.getView().getControl("insurtypetreeview");
                TreeView.TreeState treeState = insurTypeTreeView.getTreeState();
                String lastFocusNodeId = treeState.getFocusNodeId();
                if (lastFocusNodeId != null) {
                    this.showViewForCurrNode(lastFocusNodeId);
                }
                break;
            case KEY_MOVE_UP:
            case KEY_MOVE_DOWN:
                moveTreeNode(key);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adds list filters before an F7 selector opens.
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "insurarea":
                // Limits the insurance areas offered by the common filter built for
                // "sitbs_placeofwelfare".
                QFilter filter = SocInsuranceStandardService.createInstance().getCommonQFilter(this.getView(), "sitbs_placeofwelfare");
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            case "mulstddimdy":
                // close callback to load
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Opens through the "sitbp_allowreturnnullf7" form. The close callback's action id
                // is the list's bill form id, and closedCallBack handles the returned rows.
                formShowParameter.setFormId("sitbp_allowreturnnullf7");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, formShowParameter.getBillFormId()));
                Long currentInsurTypeId = getCurrentInsurTypeId();
                StandardDimCollDTO standardDimDTOFromCache = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId());
                // Refreshes the configuration for the current type and stores it before filtering.
                // The list then offers only the dimensions configured for that type and preselects
                // those already used as columns. An unknown type gives an empty DTO, so the id
                // filter matches whatever that empty DTO yields.
                SocInsuranceStandardService.updateCfgInfoOfStandardDimCollDTO(Collections.singleton(currentInsurTypeId), standardDimDTOFromCache);
                updateStandardDimCollDTO(standardDimDTOFromCache);
                StandardInsurDimDTO standardInsurDimDTO = standardDimDTOFromCache.getStandardInsurDimDTOMap().getOrDefault(currentInsurTypeId,
                        new StandardInsurDimDTO());
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", standardInsurDimDTO.createServiceInstance().getStdDimIdsOfCfg()));
                Set<Long> stdDimIdsOfColumn = standardInsurDimDTO.createServiceInstance().getStdDimIdsOfColumn();
                if(!stdDimIdsOfColumn.isEmpty()) {
                    formShowParameter.setSelectedRows(stdDimIdsOfColumn.toArray());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Routes tree, line and save-like operations; cancelling here stops the operation from
        // running.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case ADD_INSUR_TYPE:
                this.openSocInsurTypeView();
                break;
            case DEL_INSUR_TYPE:
                this.delInsurTypeTreeNode();
                break;
            case "addline":
                // Adding a line is blocked when the dimension switch is on with nothing selected,
                // or off while dimension results exist. checkStdDimInvalid shows the tip in both
                // cases.
                if (checkStdDimInvalid()) {
                    args.setCancel(true);
                    return;
                }
                // Line operations run on the embedded child form, not on this page.
                this.operateSubPage(formOperate.getOperateKey());
                break;
            case "delline":
                this.operateSubPage(formOperate.getOperateKey());
                break;
            case "changesave":
            case "save":
            case "submit":
            case "confirmchange":
            case "confirmchangenoaudit":
                // before save, check data has changed or not, if changed, show confirm to change
                if (args.isCancel()) {
                    return;
                }
                OperateOption option = formOperate.getOption();
                // tryGetVariableValue returns true when the variable is present. Only an operation
                // re-invoked from confirmCallBack carries it, so a confirmed save does not raise
                // the same dialog again.
                if (!option.tryGetVariableValue(CALLBACK_ID_BEFORE_SAVE_COMMON, new RefObject(Boolean.TRUE.toString()))) {
                    if (this.showConfirm(formOperate.getOperateKey())) {
                        args.setCancel(true);
                        return;
                    }
                }
                // Clears the pending-operation state and tells the operation to use the detail
                // view. It also passes the page id under "insur_type_cache_key", the same name
                // used for the per-page app cache.
                this.getPageCache().remove("skipChangeTips");
                option.removeVariable(CALLBACK_ID_BEFORE_SAVE_COMMON);
                option.setVariableValue("is_detail_view", Boolean.TRUE.toString());
                option.setVariableValue("insur_type_cache_key", this.getView().getPageId());
                this.getPageCache().remove(this.getView().getPageId() + CALLBACK_ID_BEFORE_SAVE_COMMON);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case "changesave":
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "donothing_confirmchange":
            case "auditconfirmchange":
            case "confirmchange":
            case "confirmchangenoaudit":
                // Button visibility follows the bill status, which these operations can change.
                this.updateBtnView();
                break;
            case "first":
            case "previous":
            case "next":
            case "last":
                // Record navigation: reload the DTO from the entry rows of the record now in the
                // model and rebuild the tree in the DTO's order.
                this.updateResultDataToCache();
                this.buildInsurTypeTree(null, false, SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId()).getStandardInsurDimDTOMap().keySet());
                break;
            case "change":
                this.updateBtnView();
                // Entering change mode relocks the common fields and, on history pages, disables
                // DISABLE_FIELDS again, as setView does.
                SInsuranceCommonService.createInstance().lockCommonFields(getView());
                if (BaseDataHisHelper.isHisPage(this.getView())) {
                    for (String disableField : SInsuranceStandardEdit.DISABLE_FIELDS) {
                        BasedataEdit basedataEdit = this.getView().getControl(disableField);
                        if (null != basedataEdit) {
                            basedataEdit.setEnable(null, false, 0);
                        }
                    }
                }
                // On the change page the DTO is rebuilt from the entry rows with the copy flag
                // set, and the tree and child view follow. showConfirm(null) only warns; no
                // operation key is parked, so confirming just rebuilds the tree.
                if (HisPageEnum.CHANGE_PAGE.getPage().equals(this.getView().getFormShowParameter().getCustomParam("hisPage"))) {
                    DynamicObjectCollection stdEntryEntity = this.getModel().getEntryEntity("stdentryentity");
                    StandardDimCollDTO standardDimCollDTO = SocInsuranceStandardService.createInstance().getStandardDimCollDTOFromResult(stdEntryEntity, true);
                    this.updateStandardDimCollDTO(standardDimCollDTO);
                    StandardDimCollDTO standardDimCollDTOFromCache = SocInsuranceStandardService.getStandardDimCollDTOFromCache(this.getView().getPageId());
                    Set<Long> insurTypeIdSet = standardDimCollDTOFromCache.getStandardInsurDimDTOMap().keySet();
                    this.buildInsurTypeTree(null, false, insurTypeIdSet);
                    this.buildEntityView(null);
                    this.showConfirm(null);
                    setFirstCache();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the dialog closed without a selection, so nothing changes.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        List<DynamicObject> insurTypeInfoDys;
        switch (closedCallBackEvent.getActionId()) {
            // add selected welfare types
            case "sitbs_welfaretype":
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                StandardDimCollDTO standardDimDTOFromCache = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId());
                // The selected type ids are appended after the existing ones, so existing nodes
                // keep their places; a picked type already present is not added again. For
                // example, a cache of [A, B] with B and C picked gives [A, B, C].
                List<Long> newInsurTypeIds = new ArrayList<>(standardDimDTOFromCache.getStandardInsurDimDTOMap().keySet());
                listSelectedRowCollection.stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue()).filter(id -> !newInsurTypeIds.contains(id)).forEach(newInsurTypeIds::add);
                insurTypeInfoDys = this.getInsurTypeInfoDys(false, newInsurTypeIds);
                if (CollectionUtils.isEmpty(insurTypeInfoDys)) {
                    return;
                }
                this.updateInsurTypeInfoCache(newInsurTypeIds, false);
                // tree has only one node, show entity view
                if (insurTypeInfoDys.size() == 1) {
                    showInsurStandardEntityView(Boolean.TRUE, Boolean.FALSE);
                }
                this.buildInsurTypeTree(insurTypeInfoDys, true, newInsurTypeIds);
                break;
            case "sitbs_sinsurstddim":
                listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                // LinkedHashSet keeps the order in which the dimensions were picked.
                Set<Long> newStdDimIds = listSelectedRowCollection.stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toCollection(LinkedHashSet::new));
                Map<Long, Long> stdDimIdRefSiDimFieldIdMap = SocInsuranceStandardCfgService.createInstance().getStdDimIdRefSiDimFieldId(newStdDimIds);
                // The map holds fewer entries than the picked ids when some ids get no entry from
                // the service, and the user is then warned. More than five map entries raises a
                // second warning.
                if (newStdDimIds.size() > stdDimIdRefSiDimFieldIdMap.size()) {
                    this.getView().showTipNotification(SocInsuranceErrInfoEnum.STD_DIM_ERROR_FOR_SEC_FIELD_REPEATED.getErrInfo());
                }
                if(stdDimIdRefSiDimFieldIdMap.size() > 5) {
                    this.getView().showTipNotification(SocInsuranceErrInfoEnum.STD_DIM_ERROR_FOR_NO_MORE_THAN_FIVE.getErrInfo());
                }
                // Only the first five keys of the map are kept. For example, seven valid picks
                // keep five, and the remaining two are dropped after the warning. Writing
                // "mulstddimdy" is then handled in propertyChanged.
                newStdDimIds = stdDimIdRefSiDimFieldIdMap.keySet().stream().limit(5L).collect(Collectors.toCollection(LinkedHashSet::new));
                this.getModel().setValue("mulstddimdy", newStdDimIds.toArray());
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // The table-changed dialog has OK only. The tree is rebuilt from the cache that
        // showConfirm already refreshed. If an operation was parked, it is invoked again with the
        // marker variable so beforeDoOperation lets it through, and "skipChangeTips" is set for
        // that run.
        if (CALLBACK_ID_BEFORE_SAVE_COMMON.equals(callBackId)) {
            Set<Long> insurTypeIdSet = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId()).getStandardInsurDimDTOMap().keySet();
            this.buildInsurTypeTree(null, false, insurTypeIdSet);
            String opKey = getPageCache().get(getView().getPageId() + CALLBACK_ID_BEFORE_SAVE_COMMON);
            getPageCache().remove(getView().getPageId() + CALLBACK_ID_BEFORE_SAVE_COMMON);
            if (!SITStringUtils.isEmpty(opKey)) {
                getPageCache().put("skipChangeTips", Boolean.TRUE.toString());
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(CALLBACK_ID_BEFORE_SAVE_COMMON, Boolean.TRUE.toString());
                getView().invokeOperation(opKey, operateOption);
            }
        } else if (callBackId.equals(SocInsuranceErrInfoEnum.STD_DIM_CHANGED.getErrCode())) {
            // Yes keeps the new dimensions. When the switch is off, the selector is cleared inside
            // beginInit/endInit so no property change fires, and the line count is set to 1. No
            // restores the header fields from the cached DTO for the current node.
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                if (Boolean.FALSE.equals(this.getModel().getValue("isstddimdy"))) {
                    this.getModel().beginInit();
                    this.setStdDimDyVisiable(Boolean.FALSE);
                    this.clearDyMulStdDim();
                    this.getModel().endInit();
                    updateCurrTreeNodeInfoCache(null, null, 1);
                }
                this.updateDetailCache();
                buildEntityView(null);
            } else {
                updateStdDim();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("stdentryentity");
        List<String> entityFields = Arrays.asList("insurtype", "isstddim", "stddim", "mulstddim", "mulstddimrs");
        for (DynamicObject entity : entryEntity) {
            // set entry entity field state
            BizChangedHelper.operateBizChangedSet(entity, entityFields, BizChangedHelper.OperateEnum.DELETE);
            DynamicObjectCollection mulStdDimDyColl = entity.getDynamicObjectCollection("mulstddim");
            if (mulStdDimDyColl != null) {
                // set entry entity second view field state
                mulStdDimDyColl.forEach(subDy -> BizChangedHelper.operateBizChangedSet(subDy, Arrays.asList("fbasedataid", "fbasedataid_id"), BizChangedHelper.OperateEnum.DELETE));
                entity.getDataEntityState().setRemovedItems(Boolean.FALSE);
            }
            DynamicObjectCollection mulStdDimRsDyColl = entity.getDynamicObjectCollection("mulstddimrs");
            if (mulStdDimRsDyColl != null) {
                entity.getDataEntityState().setRemovedItems(Boolean.FALSE);
                mulStdDimRsDyColl.forEach(subDy -> BizChangedHelper.operateBizChangedSet(subDy, Arrays.asList("fbasedataid", "fbasedataid_id"), BizChangedHelper.OperateEnum.DELETE));
            }
        }
    }

    @Override
    public void pageRelease(EventObject event) {
        super.pageRelease(event);
        ISITAppCache appCache = SITAppCache.get("insur_type_cache_key" + this.getView().getPageId());
        appCache.remove("insur_type_cache_key");
        appCache.clear();
    }

    /**
     * Moves the focused tree node one place up or down. The type ids are re-queried in the new
     * order, the tree is rebuilt, focus is put back on the moved node, and the new order is
     * written into the cached DTO before the node is shown. For example, [A, B, C] with B focused
     * and moveup gives [B, A, C].
     */
    private void moveTreeNode(String key) {
        StandardDimCollDTO standardDimDTOFromCache = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId());
        List<Long> existInsurTypeIds = new ArrayList<>(standardDimDTOFromCache.getStandardInsurDimDTOMap().keySet());
        TreeView treeView = this.getView().getControl("insurtypetreeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // A focused node is required; without one a tip is shown and nothing moves.
        if (SITStringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(SocInsuranceErrInfoEnum.STD_DIM_ERROR_FOR_MUST_SELECT_INSUR_TYPE.getErrInfo());
            return;
        }
        Long curInsurTypeId = Long.parseLong(focusNodeId);
        int curIndex = existInsurTypeIds.indexOf(curInsurTypeId);
        swapInsurTypeId(key, existInsurTypeIds, curIndex);
        List<DynamicObject> insurTypeInfoDys = this.getInsurTypeInfoDys(false, existInsurTypeIds);
        if (CollectionUtils.isEmpty(insurTypeInfoDys)) {
            return;
        }
        Map<Long, DynamicObject> insurTypeInfoMap = insurTypeInfoDys.stream().collect(Collectors.toMap(insurTypeInfoDy -> insurTypeInfoDy.getLong("id"), Function.identity()));
        this.buildInsurTypeTree(insurTypeInfoDys, true, existInsurTypeIds);
        TreeNode selectedNode = new TreeNode("", curInsurTypeId + "", insurTypeInfoMap.get(curInsurTypeId).getString("name"));
        treeView.checkNode(selectedNode);
        treeView.focusNode(selectedNode);
        SocInsuranceStandardService.updateStandardDimCollDTO(existInsurTypeIds, standardDimDTOFromCache, this.getView().getPageId());
        this.showViewForCurrNode(curInsurTypeId);
    }

    /**
     * Swaps the id at curIndex with its neighbour in place. The first node cannot move up and the
     * last cannot move down; for example, with three ids, index 2 and movedown gives no swap.
     */
    private void swapInsurTypeId(String key, List<Long> existInsurTypeIds, int curIndex) {
        if (SITStringUtils.equals(KEY_MOVE_UP, key) && curIndex != 0) {
            Collections.swap(existInsurTypeIds, curIndex, curIndex - 1);
        }
        if (SITStringUtils.equals(KEY_MOVE_DOWN, key) && curIndex != existInsurTypeIds.size() - 1) {
            Collections.swap(existInsurTypeIds, curIndex, curIndex + 1);
        }
    }

    // check result table has changed or standard is invalid
    private boolean showConfirm(String operateKey) {
        // Returns false when there is no cached DTO or no type in it.
        StandardDimCollDTO oldStandardDimCollDTOFromCache = SocInsuranceStandardService.getStandardDimCollDTOFromCache(this.getView().getPageId());
        if (oldStandardDimCollDTOFromCache == null) {
            return false;
        }
        Map<Long, StandardInsurDimDTO> oldStandardInsurDimDTOMap = oldStandardDimCollDTOFromCache.getStandardInsurDimDTOMap();
        if (CollectionUtils.isEmpty(oldStandardInsurDimDTOMap)) {
            return false;
        }
        Set<Long> currAllInsurTypeIds = oldStandardInsurDimDTOMap.keySet();
        // Reloads the configuration for every current type and stores the result in the cache. The
        // cache therefore holds the fresh columns whether or not a change is reported.
        StandardDimCollDTO newStandardDimCollDTO = this.updateInsurTypeInfoCache(currAllInsurTypeIds, false);
        if (newStandardDimCollDTO == null) {
            return false;
        }
        List<Long> changedInsurIds = new ArrayList<>(currAllInsurTypeIds.size());
        for (Long insurTypeId : currAllInsurTypeIds) {
            StandardResultDTO oldStandardResultDTO = oldStandardInsurDimDTOMap.getOrDefault(insurTypeId, new StandardInsurDimDTO()).getDyColumnStdDimInfo();
            StandardResultDTO newStandardResultDTO = newStandardDimCollDTO.getStandardInsurDimDTOMap().getOrDefault(insurTypeId, new StandardInsurDimDTO()).getDyColumnStdDimInfo();
            // A type has changed if the new dimension keys no longer contain all the old ones. For
            // example, old {1, 2} and new {1, 3} is a change; new dimensions added to old ones are
            // not.
            if (!newStandardResultDTO.getStandardDimValDTOMap().keySet().containsAll(oldStandardResultDTO.getStandardDimValDTOMap().keySet())) {
                changedInsurIds.add(insurTypeId);
                continue;
            }
            Set<Long> oldInsurItemIds = oldStandardResultDTO.getStandardItemValDTOSMap().keySet();
            Set<Long> newInsurItemIds = newStandardResultDTO.getStandardItemValDTOSMap().keySet();
            // Null item keys are ignored. Two empty item sets count as unchanged, but an old empty
            // set against a new non-empty one is a change. A different number of items is always a
            // change.
            oldInsurItemIds.remove(null);
            newInsurItemIds.remove(null);
            if(newInsurItemIds.isEmpty() && oldInsurItemIds.isEmpty()) {
                continue;
            }
            if(oldInsurItemIds.isEmpty() || oldInsurItemIds.size() != newInsurItemIds.size()) {
                changedInsurIds.add(insurTypeId);
                continue;
            }
            // Equal-sized item sets are compared in iteration order. For example, old [5, 6]
            // against new [6, 5] is reported as changed.
            Iterator<Long> newFieldItr = newInsurItemIds.iterator();
            Iterator<Long> oldFieldItr = oldInsurItemIds.iterator();
            while(oldFieldItr.hasNext()) {
                if (!newFieldItr.hasNext() || !oldFieldItr.next().equals(newFieldItr.next())) {
                    changedInsurIds.add(insurTypeId);
                    break;
                }
            }
        }
        if (!changedInsurIds.isEmpty()) {
            // Lists the changed type names with the locale's comma delimiter and parks the
            // operation key, which may be null, for confirmCallBack. The caller receives true so
            // it can cancel the current operation.
            List<DynamicObject> insurTypeInfoDyColl = SocInsuranceStandardHelper.queryDefaultInsurTypeInfo(new QFilter("id", "in", changedInsurIds), false);
            StringJoiner changedNames = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
            insurTypeInfoDyColl.forEach(insurTypeInfoDy -> changedNames.add(insurTypeInfoDy.getString("name")));
            String errInfo = MessageFormat.format(SocInsuranceErrInfoEnum.STD_DIM_TABLE_CHANGED.getErrInfo(), changedNames.toString());
            getPageCache().put(getView().getPageId() + CALLBACK_ID_BEFORE_SAVE_COMMON, operateKey);
            getView().showConfirm(errInfo, MessageBoxOptions.OK, ConfirmTypes.Save,
                    new ConfirmCallBackListener(CALLBACK_ID_BEFORE_SAVE_COMMON));
            return true;
        }
        return false;
    }

    /**
     * update insur type tree, produce tree
     *
     * @param insurTypeInfoDys     insurtype info dy
     * @param isCreateNewData      is create new data
     * @param orderInsurTypeIdColl orderInsurTypeIdColl
     */
    private void buildInsurTypeTree(List<DynamicObject> insurTypeInfoDys, boolean isCreateNewData, Collection<Long> orderInsurTypeIdColl) {
        // When no rows are passed, type info is queried only for new data or when an order list is
        // given; otherwise the empty list makes updateInsurTypeTree delete all nodes.
        if (CollectionUtils.isEmpty(insurTypeInfoDys) && (isCreateNewData || !CollectionUtils.isEmpty(orderInsurTypeIdColl))) {
            insurTypeInfoDys = this.getInsurTypeInfoDys(isCreateNewData, orderInsurTypeIdColl);
            this.orderInsurTypeDys(insurTypeInfoDys, orderInsurTypeIdColl);
        }
        this.updateInsurTypeTree(insurTypeInfoDys);
    }

    /**
     * ordering insurtype by orderInsurTypeIdColl
     *
     * @param insurTypeInfoDys     insurTypeInfoDys
     * @param orderInsurTypeIdColl orderInsurTypeIdColl
     */
    private void orderInsurTypeDys(List<DynamicObject> insurTypeInfoDys, Collection<Long> orderInsurTypeIdColl) {
        // Reorders the list in place to follow the id collection. Ids without a row are skipped,
        // and for repeated row ids the first row wins. For example, rows [B, A, C] with order [A,
        // C, B] become [A, C, B], and order [A, X] leaves only [A].
        if(!CollectionUtils.isEmpty(insurTypeInfoDys) && !CollectionUtils.isEmpty(orderInsurTypeIdColl)) {
            Map<Long, DynamicObject> insurTypeInfoDyMap = insurTypeInfoDys.stream().collect(Collectors.toMap(insurTypeInfoDy -> insurTypeInfoDy.getLong("id"), insurTypeInfoDy -> insurTypeInfoDy, (oldVal, newVal) -> oldVal));
            insurTypeInfoDys.clear();
            orderInsurTypeIdColl.forEach(orderInsurTypeId -> {
                if (insurTypeInfoDyMap.get(orderInsurTypeId) != null) {
                    insurTypeInfoDys.add(insurTypeInfoDyMap.get(orderInsurTypeId));
                }
            });
        }
    }

    /**
     * get insurtypeinfo dys by filter of "id in pkIdColl"
     *
     * @param isCreateNewData is create new data
     * @param orderInsurTypeIdColl orderInsurTypeIdColl
     * @return InsurTypeInfo dys
     */
    private List<DynamicObject> getInsurTypeInfoDys(boolean isCreateNewData, Collection<Long> orderInsurTypeIdColl) {
        List<DynamicObject> insurTypeInfoDys;
        boolean enableAndAudit = false;
        QFilter filter = null;
        // For new data the default type set is used with the enable-and-audit flag. An explicit id
        // collection replaces that filter, but the flag stays true when isCreateNewData is set.
        if (isCreateNewData) {
            filter = new QFilter("id", "in", DEFAULT_VIEW_ZH_INSUR_TYPE_ID_SET);
            enableAndAudit = true;
        }
        if (!CollectionUtils.isEmpty(orderInsurTypeIdColl)) {
            filter = new QFilter("id", "in", orderInsurTypeIdColl);
        }
        insurTypeInfoDys = SocInsuranceStandardHelper.queryDefaultInsurTypeInfo(filter, enableAndAudit);
        // A null query result becomes an empty list, so callers can test it without a null check.
        if (insurTypeInfoDys == null) {
            return Collections.emptyList();
        }
        if (!CollectionUtils.isEmpty(orderInsurTypeIdColl)) {
            this.orderInsurTypeDys(insurTypeInfoDys, orderInsurTypeIdColl);
        }
        return insurTypeInfoDys;
    }

    /**
     * build entity view
     *
     * @param insurTypeIdStr insurTypeIdStr
     */
    private void buildEntityView(String insurTypeIdStr) {
        // Uses the given type id, otherwise the current node's. If neither exists, no child form
        // is opened.
        String currInsurTypeIdStr = !SITStringUtils.isEmpty(insurTypeIdStr) ? insurTypeIdStr : getCurrTreeNodeCache().getString("insurtype.id");
        if (currInsurTypeIdStr == null) {
            return;
        }
        FormShowParameter formShow = new FormShowParameter();
        formShow.setStatus(this.getView().getFormShowParameter().getStatus());
        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey("contentpanel");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setFormId("sitbs_sinsurstandardent");
        formShow.setParentPageId(this.getView().getPageId());
        String pageId = this.getView().getPageId();
        IFormView childView;
        // The previous child form is closed first, so only one embedded form sits in
        // "contentpanel" at a time.
        if ((childView = this.getChildView()) != null) {
            this.getView().hideLoading();
            childView.close();
        }
        this.getView().showLoading(SocInsuranceErrInfoEnum.COMMON_IS_LOADING.getLocaleString(), 2000);
        // The new child page id is recorded before showForm, so getChildView can find this child
        // for line operations and later closing.
        this.updateCurrTreeNodeInfoCache(currInsurTypeIdStr, formShow.getPageId(), null);
        // The type id is passed under a key prefixed with this page's id, together with this
        // record's creating organisation.
        formShow.setCustomParam(pageId + "insurtype.id", currInsurTypeIdStr);
        formShow.setCustomParam("createorg.id", this.getModel().getDataEntity(true).getString("createorg.id"));
        this.getView().showForm(formShow);
    }

    /**
     * open insur standard config list page
     */
    private void openInsurTypePage() {
        // Opens the standard configuration list in a new main tab. No close callback is set, so
        // nothing returns to this page.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("sitbs_sinsurstdcfg");
        this.getView().showForm(showParameter);
    }

    /**
     * operate sub page
     *
     * @param opKey opKey
     */
    private void operateSubPage(String opKey) {
        // Does nothing when the key is null or no child form is open. sendFormAction sends the
        // child's updates back with this page's response.
        IFormView childView = this.getChildView();
        if (opKey == null || childView == null) {
            return;
        }
        childView.invokeOperation(opKey);
        getView().sendFormAction(childView);
    }

    /**
     * get child view
     *
     * @return subView
     */
    private IFormView getChildView() {
        // Returns null when the current node has no type id or no child page id, or when the view
        // can no longer find that page.
        JSONObject currTreeNodeCache = getCurrTreeNodeCache();
        Long insurTypeId = currTreeNodeCache.getLong("insurtype.id");
        String subPageId = currTreeNodeCache.getString(SUB_PAGE_KEY);
        IFormView childView;
        if (insurTypeId == null || subPageId == null || (childView = getView().getView(subPageId)) == null) {
            return null;
        }
        return childView;
    }

    /**
     * open social insurtype
     */
    private void openSocInsurTypeView() {
        // Opens a multi-select list of welfare types, filtered by the common filter. The picked
        // rows come back in closedCallBack under the action id "sitbs_welfaretype".
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("sitbs_welfaretype", true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "sitbs_welfaretype"));
        QFilter filter = SocInsuranceStandardService.createInstance().getCommonQFilter(this.getView(), "sitbs_welfaretype");
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        this.getView().showForm(showParameter);
    }

    /**
     * delete insurtype tree node
     */
    private void delInsurTypeTreeNode() {
        TreeView insurTypeTreeView = this.getView().getControl("insurtypetreeview");
        TreeView.TreeState treeState = insurTypeTreeView.getTreeState();
        // A focused node is required. Its type is removed from the cached DTO and the tree is
        // rebuilt from the remaining types, which moves focus to one of them.
        if (treeState == null || SITStringUtils.isEmpty(treeState.getFocusNodeId())) {
            this.getView().showTipNotification(SocInsuranceErrInfoEnum.DEL_INSUR_TYPE_IN_STD.getErrInfo());
            return;
        }
        Long focusNodeId = Long.valueOf(treeState.getFocusNodeId());
        StandardDimCollDTO standardDimCollDTOFromCache = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId());
        standardDimCollDTOFromCache.getStandardInsurDimDTOMap().remove(focusNodeId);
        List<Long> insurTypes = new ArrayList<>(standardDimCollDTOFromCache.getStandardInsurDimDTOMap().keySet());
        List<DynamicObject> insurTypeDys = this.getInsurTypeInfoDys(false, insurTypes);
        updateStandardDimCollDTOToCache(standardDimCollDTOFromCache);
        this.updateInsurTypeTree(insurTypeDys);
    }

    private void updateInsurTypeTree(List<DynamicObject> insurTypeInfoDys) {
        TreeView insurTypeTreeView = this.getView().getControl("insurtypetreeview");
        // An empty list clears the tree and leaves focus and the header fields as they were. The
        // child form is closed, the empty panel is shown without its image and tip, and the
        // current-node cache is reset to an empty object.
        if (CollectionUtils.isEmpty(insurTypeInfoDys)) {
            insurTypeTreeView.deleteAllNodes();
            IFormView childView = this.getChildView();
            if (childView != null) {
                childView.close();
            }
            this.showInsurStandardEntityView(Boolean.FALSE, Boolean.FALSE);
            getPageCache().put(getView().getPageId() + CURR_TREE_NODE_INFO_CACHE_KEY, new JSONObject().toJSONString());
            return;
        }
        List<TreeNode> insurTypeNodes = new ArrayList<>(insurTypeInfoDys.size());
        for (DynamicObject insurTypeInfo : insurTypeInfoDys) {
            TreeNode levelOneNode = new TreeNode("", insurTypeInfo.getString("id"), insurTypeInfo.getString("name"));
            insurTypeNodes.add(levelOneNode);
        }
        TreeView.TreeState treeState = insurTypeTreeView.getTreeState();
        insurTypeTreeView.deleteAllNodes();
        insurTypeTreeView.addNodes(insurTypeNodes);
        // The listener list is read through reflection, so this plugin is added only when it is
        // missing and each click is not handled twice.
        List<TreeNodeClickListener> insurTypeTreeNodeClickListeners = (List<TreeNodeClickListener>) ReflectUtils.getFieldValue("treeNodeClickListeners", insurTypeTreeView);
        if (CollectionUtils.isEmpty(insurTypeTreeNodeClickListeners) || !insurTypeTreeNodeClickListeners.contains(this)) {
            insurTypeTreeView.addTreeNodeClickListener(this);
        }
        List<Long> insurTypeIds = insurTypeInfoDys.stream().map(insurTypeInfoDy -> insurTypeInfoDy.getLong("id")).collect(Collectors.toList());
        if (insurTypeNodes.size() > 0) {
            Long focusInsurTypeId = getCurrentInsurTypeId();
            // Keeps the current type in focus if it is still in the tree, otherwise falls back to
            // the first type. That type's dimensions are set on the header, then a programmatic
            // click runs showViewForCurrNode for it.
            focusInsurTypeId = insurTypeIds.contains(focusInsurTypeId) ? focusInsurTypeId : insurTypeIds.get(0);
            String focusNodeId = String.valueOf(focusInsurTypeId);
            insurTypeTreeView.focusNode(insurTypeNodes.get(insurTypeIds.indexOf(focusInsurTypeId)));
            treeState.setKey(focusNodeId);
            setStdDimByInsurTypeId(focusInsurTypeId);
            insurTypeTreeView.treeNodeClick("", focusNodeId);
        }
        // The tree allows single selection only, with dragging and dropping turned off.
        insurTypeTreeView.setMulti(false);
        insurTypeTreeView.setDraggable(false);
        insurTypeTreeView.setDroppable(false);
        this.updateDataChanged();
    }

    /**
     * show/hide insurstandard entity
     *
     * @param isVisible is visible
     */
    private void showInsurStandardEntityView(Boolean isVisible, Boolean closeImage) {
        // Shows either the data panel or the empty panel, never both. The image and tip inside the
        // empty panel follow closeImage only when the data panel is hidden.
        this.getView().setVisible(isVisible, AP_FULL_PAGE_IF_EXISTS_DATA);
        this.getView().setVisible(!isVisible, AP_NULL_PAGE_IF_NOT_EXIST_DATA);
        if (!isVisible) {
            getView().setVisible(closeImage, "imageap", "tipap");
        }
    }

    /**
     * update cache of current tree node info
     *
     * @param treeNodeId treeNodeId
     * @param subPageId  subPageId
     * @param storeLines store lines
     */
    private void updateCurrTreeNodeInfoCache(String treeNodeId, String subPageId, Integer storeLines) {
        // Read-modify-write of the node JSON object: a null argument leaves that property as it
        // was.
        JSONObject currTreeNodeJson = getCurrTreeNodeCache();
        if (treeNodeId != null) {
            currTreeNodeJson.put("insurtype.id", treeNodeId);
        }
        if (subPageId != null) {
            currTreeNodeJson.put(SUB_PAGE_KEY, subPageId);
        }
        if (storeLines != null) {
            currTreeNodeJson.put(CURR_STORE_LINES_CACHE_KEY, storeLines);
        }
        getPageCache().put(getView().getPageId() + CURR_TREE_NODE_INFO_CACHE_KEY, currTreeNodeJson.toJSONString());
    }

    /**
     * get current treenode cache
     *
     * @return pageCache
     */
    private JSONObject getCurrTreeNodeCache() {
        String currTreeNodeJsonStr = getPageCache().get(getView().getPageId() + CURR_TREE_NODE_INFO_CACHE_KEY);
        JSONObject currTreeNodeJson;
        // Never returns null. A missing or unparsable value yields a new empty, insertion-ordered
        // object, which callers treat as having no current node.
        if (currTreeNodeJsonStr == null || (currTreeNodeJson = JSON.parseObject(currTreeNodeJsonStr)) == null) {
            currTreeNodeJson = new JSONObject(true);
        }
        return currTreeNodeJson;
    }

    /**
     * update insurtype info cache(dims and items)
     *
     * @param insurTypeIds   insurtypes
     * @param isCreateNewData    current action is create new data
     * @return StandardDimCollDTO
     */
    private StandardDimCollDTO updateInsurTypeInfoCache(Collection<Long> insurTypeIds, boolean isCreateNewData) {
        StandardDimCollDTO standardDimCollDTO = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId());
        // An empty id collection clears the DTO and stores it, then returns that instance.
        if (CollectionUtils.isEmpty(insurTypeIds)) {
            if (standardDimCollDTO != null) {
                standardDimCollDTO.createServiceInstance().clear();
            }
            standardDimCollDTO = StandardDimCollDTO.updateInstance(standardDimCollDTO);
            updateStandardDimCollDTO(standardDimCollDTO);
            return standardDimCollDTO;
        }
        // The service merges the configuration for these types into the cached DTO, and the result
        // is stored through the service's cache method before it is returned.
        standardDimCollDTO = SocInsuranceStandardService.updateInsurTypeInfoCache(insurTypeIds, standardDimCollDTO, isCreateNewData);
        this.updateStandardDimCollDTO(standardDimCollDTO);
        return StandardDimCollDTO.updateInstance(standardDimCollDTO);
    }

    /**
     * update dim, dim value, item, item value by result
     */
    private void updateResultDataToCache() {
        DynamicObjectCollection stdEntryEntity = this.getModel().getEntryEntity("stdentryentity");
        // An unsaved record (primary key 0) is read from its rows in copy mode.
        boolean isCopy = Long.valueOf(0L).equals(this.getModel().getDataEntity(true).getPkValue());
        StandardDimCollDTO standardDimCollDTO = SocInsuranceStandardService.createInstance().getStandardDimCollDTOFromResult(stdEntryEntity, isCopy);
        this.updateStandardDimCollDTO(standardDimCollDTO);
    }

    /**
     * update current insurance detail info(sub page)
     */
    private void updateDetailCache() {
        JSONObject currTreeNodeJson = getCurrTreeNodeCache();
        Long insurTypeId;
        StandardDimCollDTO standardDimDTO;
        // Returns without writing when there is no current node, the node has no type id, or the
        // cached DTO holds no types.
        if (currTreeNodeJson.isEmpty() || (insurTypeId = currTreeNodeJson.getLong("insurtype.id")) == null
                || (standardDimDTO = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId())).getStandardInsurDimDTOMap().isEmpty()) {
            return;
        }
        Boolean isStdDimDy = (Boolean) this.getModel().getValue("isstddimdy");
        Map<Long, Collection<Long>> insurTypeIdRefStdDimIdsMap = new LinkedHashMap<>(16);
        StandardInsurDimDTO standardInsurDimDTO = standardDimDTO.getStandardInsurDimDTOMap().get(insurTypeId);
        if (standardInsurDimDTO != null) {
            standardInsurDimDTO.setEnableStdDim(isStdDimDy);
        }
        // Switch on: the selected dimension ids, in selector order, are mapped to the current
        // type, its configuration is refreshed, and its data is rebuilt for those dimensions.
        // Switch off: an empty list is mapped instead, which rebuilds the data without dimensions.
        if (isStdDimDy) {
            DynamicObjectCollection mulStdDimDyColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulstddimdy");
            List<Long> stdDimIds = mulStdDimDyColl.stream().map(stdDimDy -> stdDimDy.getLong("fbasedataid_id")).collect(Collectors.toList());
            insurTypeIdRefStdDimIdsMap.put(insurTypeId, stdDimIds);
            SocInsuranceStandardService.updateCfgInfoOfStandardDimCollDTO(insurTypeIdRefStdDimIdsMap.keySet(), standardDimDTO);
            SocInsuranceStandardService.updateDataByStdDimIds(insurTypeIdRefStdDimIdsMap, standardDimDTO);
        } else {
            insurTypeIdRefStdDimIdsMap.put(insurTypeId, Collections.emptyList());
            SocInsuranceStandardService.updateDataByStdDimIds(insurTypeIdRefStdDimIdsMap, standardDimDTO);
        }
        this.updateStandardDimCollDTOToCache(standardDimDTO);
    }

    /**
     * get current node insurtypeid
     *
     * @return insurtypeid
     */
    private Long getCurrentInsurTypeId() {
        JSONObject currTreeNodeJson = getCurrTreeNodeCache();
        // Null when no node has been recorded or the node has no type id.
        return currTreeNodeJson.isEmpty() ? null : currTreeNodeJson.getLong("insurtype.id");
    }

    /**
     * update standard dimension
     */
    private void updateStdDim() {
        JSONObject currTreeNodeJson = getCurrTreeNodeCache();
        Long insurTypeId;
        // Copies the cached dimension settings of the current node onto the header. Nothing
        // happens when no node is recorded.
        if(!currTreeNodeJson.isEmpty() && (insurTypeId = currTreeNodeJson.getLong("insurtype.id")) != null) {
            setStdDimByInsurTypeId(insurTypeId);
        }
    }

    /**
     * set standard dimension by insurtypeid
     *  @param insurTypeId insurTypeId
     */
    private void setStdDimByInsurTypeId(long insurTypeId) {
        // Snapshots the business-changed property ordinals of the header and of each selected
        // dimension row, keyed by base data id. The switch and the selection are then written
        // inside beginInit/endInit, so no property change fires, and the fields are refreshed.
        // Finally the marks are restored: a property marked now but not before is unmarked. For
        // example, if ordinal 5 was marked and 7 becomes marked, 7 is cleared and 5 stays. Rows
        // for newly selected dimensions get an empty snapshot, so all their marks are cleared.
        StandardInsurDimDTO standardInsurDimDTO = this.getStandardInsurDimDTO(insurTypeId);
        Set<Integer> bizChangedSet = new HashSet<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        getBizChangedSet(dataEntity, bizChangedSet);
        DynamicObjectCollection dyMulStdDimColl = dataEntity.getDynamicObjectCollection("mulstddimdy");
        Map<Long, Set<Integer>> mulStdDimMap = new HashMap<>(dyMulStdDimColl.size());
        for (DynamicObject mulStdDimDy : dyMulStdDimColl) {
            Set<Integer> curBizChangedSet = mulStdDimMap.computeIfAbsent(mulStdDimDy.getLong("fbasedataid_id"), key -> new HashSet<>(16));
            getBizChangedSet(mulStdDimDy, curBizChangedSet);
        }
        this.getModel().beginInit();
        Boolean isStdDim = standardInsurDimDTO.getEnableStdDim();
        Set<Long> stdDimIds = standardInsurDimDTO.createServiceInstance().getStdDimIdsOfColumn();
        this.getModel().setValue("isstddimdy", isStdDim);
        this.setStdDimDyVisiable(isStdDim);
        this.setMulStdDimDys(stdDimIds);
        this.getModel().endInit();
        this.getView().updateView("isstddimdy");
        this.getView().updateView("mulstddimdy");
        this.getModel().updateCache();
        dataEntity = this.getModel().getDataEntity(true);
        rollBackBizChanged(bizChangedSet, dataEntity);
        dyMulStdDimColl = dataEntity.getDynamicObjectCollection("mulstddimdy");
        for (DynamicObject mulStdDimDy : dyMulStdDimColl) {
            Set<Integer> curBizChangedSet = mulStdDimMap.getOrDefault(mulStdDimDy.getLong("fbasedataid_id"), Collections.emptySet());
            rollBackBizChanged(curBizChangedSet, mulStdDimDy);
        }
    }

    private void getBizChangedSet(DynamicObject dataEntity, Set<Integer> bizChangedSet) {
        // Adds the ordinal of every property currently marked as business-changed on the entity.
        dataEntity.getDataEntityState().getBizChangedProperties().forEach(bizChangedProperty -> bizChangedSet.add(bizChangedProperty.getOrdinal()));
    }

    private void rollBackBizChanged(Set<Integer> bizChangedSet, DynamicObject dataEntity) {
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
        // Only properties that are marked now are visited, so this can clear marks but never add
        // one.
        for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
            dataEntityState.setBizChanged(bizChangedProperty.getOrdinal(), bizChangedSet.contains(bizChangedProperty.getOrdinal()));
        }
    }

    /**
     * set mul std dim dys
     *
     * @param stdDimIds stdDimIds
     */
    private void setMulStdDimDys(Set<Long> stdDimIds) {
        // An empty set clears the field by writing null.
        if (!stdDimIds.isEmpty()) {
            this.getModel().setValue("mulstddimdy", stdDimIds.toArray());
        } else {
            this.getModel().setValue("mulstddimdy", null);
        }
    }

    /**
     * set std dim dy visiable
     *
     * @param openSwitch openSwitch
     */
    private void setStdDimDyVisiable(Boolean openSwitch) {
        // Visibility, enabled state and the must-input rule of the selector always follow the
        // switch together.
        this.getView().setVisible(openSwitch, new String[]{"mulstddimdy"});
        this.getView().setEnable(openSwitch, new String[]{"mulstddimdy"});
        ((MulBasedataEdit) this.getControl("mulstddimdy")).setMustInput(openSwitch);
        this.updateDataChanged();
    }

    /**
     * check cache of insureType, if its dims and items are empty but items exist, reload them into cache
     *
     * @param insurTypeId insurTypeId
     */
    private void updateCacheOfCurrInsureType(Long insurTypeId) {
        // Skipped in view status. The check is a null result, or empty dimensions and items while
        // the type does have items in the database; the item query runs only when both maps are
        // empty. For example, a null result reloads without any query.
        if (!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            IHRAppCache appCache = HRAppCache.get("insur_type_cache_key" + this.getView().getPageId());
            StandardDimCollDTO standardDimCollDTO = appCache.get("insur_type_cache_key", StandardDimCollDTO.class);
            standardDimCollDTO = StandardDimCollDTO.updateInstance(standardDimCollDTO);
            List<Long> insurTypeIdSingletonList = Collections.singletonList(insurTypeId);
            StandardResultDTO standardResultDTO = standardDimCollDTO.createServiceInstance().getDyColumnStdDimInfo(insurTypeId);
            if (standardResultDTO == null || (standardResultDTO.getStandardDimValDTOMap().isEmpty() && standardResultDTO.getStandardItemValDTOSMap().isEmpty())
                    && !ArrayUtils.isEmpty(SocInsuranceStandardHelper.queryInsurItemInfo(insurTypeIdSingletonList, null))) {
                SocInsuranceStandardService.updateInsurTypeInfoCache(insurTypeIdSingletonList, standardDimCollDTO, true);
                this.updateStandardDimCollDTOToCache(standardDimCollDTO);
            }
        }
    }

    /**
     * Writes straight into the page-keyed app cache, the same cache the service reads from.
     */
    private void updateStandardDimCollDTOToCache(StandardDimCollDTO standardDimCollDTOFromCache) {
        IHRAppCache appCache = HRAppCache.get("insur_type_cache_key" + this.getView().getPageId());
        appCache.put("insur_type_cache_key", StandardDimCollDTO.updateInstance(standardDimCollDTOFromCache));
    }

    private boolean checkStdDimInvalid() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection mulStdDimDys = dataEntity.getDynamicObjectCollection("mulstddimdy");
        boolean enableStdDimDy = dataEntity.getBoolean("isstddimdy");
        // A null collection counts as empty. For example, the switch on with no dimension selected
        // is invalid.
        boolean mulStdDimDyEmpty = mulStdDimDys == null || mulStdDimDys.isEmpty();
        if(enableStdDimDy && mulStdDimDyEmpty) {
            this.getView().showTipNotification(SocInsuranceErrInfoEnum.MUST_SELECT_STD_DIM.getErrInfo());
            return true;
        }
        StandardInsurDimDTO standardInsurDimDTO = this.getStandardInsurDimDTO(this.getCurrentInsurTypeId());
        // The switch off while the current type still holds dimension results is also invalid.
        if(!enableStdDimDy && standardInsurDimDTO.getStdDimRsIdAndResultMap().size() > 0) {
            this.getView().showTipNotification(SocInsuranceErrInfoEnum.SELECT_ONLY_ONE_WITHOUT_STD_SWITCH_OFF.getErrInfo());
            return true;
        }
        return false;
    }

    private StandardInsurDimDTO getStandardInsurDimDTO(Long insurTypeId) {
        StandardDimCollDTO standardDimDTOFromCache = SocInsuranceStandardService.getStandardDimCollDTOFromCache(this.getView().getPageId());
        // An unknown or null type id yields a new empty DTO, so callers never receive null.
        return standardDimDTOFromCache.getStandardInsurDimDTOMap().getOrDefault(insurTypeId, new StandardInsurDimDTO());
    }

    private void updateBtnView() {
        Boolean isVisible = this.isEditPage();
        this.getView().setVisible(isVisible, ADD_INSUR_TYPE, DEL_INSUR_TYPE);
        this.getView().setEnable(isVisible, ADD_INSUR_TYPE, DEL_INSUR_TYPE);
    }

    private void updateDataChanged() {
        // Only view status forces the page to count as unchanged; in edit modes the dirty flag is
        // left alone.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getModel().setDataChanged(false);
        }
    }

    private void showViewForCurrNode(Object nodeId) {
        try {
            long start = System.currentTimeMillis();
            // The node id arrives as an Object and is parsed as a long; a non-numeric id fails
            // here.
            Long insurTypeId = Long.parseLong(String.valueOf(nodeId));
            this.updateCacheOfCurrInsureType(insurTypeId);
            StandardResultDTO standardResultDTO = SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getPageId())
                    .createServiceInstance().getDyColumnStdDimInfo(insurTypeId);
            // A type without columns shows the empty panel and records the node's type id with no
            // child page, so line operations find no child form. Otherwise the header dimensions
            // are synced and the child form is opened, with the elapsed time logged.
            if(standardResultDTO.columnEmpty()) {
                this.showInsurStandardEntityView(Boolean.FALSE, Boolean.TRUE);
                updateCurrTreeNodeInfoCache(String.valueOf(nodeId), "", null);
            } else {
                this.showInsurStandardEntityView(Boolean.TRUE, Boolean.TRUE);
                this.setStdDimByInsurTypeId(insurTypeId);
                this.buildEntityView(String.valueOf(insurTypeId));
                LOGGER.info("SInsuranceStandardEdit.showViewForCurrNode: cost {}", System.currentTimeMillis() - start);
            }
        } catch (Exception ex) {
            LOGGER.error("SInsuranceStandardEdit.showViewForCurrNode, ", ex);
            // Any failure is logged and rethrown as a business exception carrying the original
            // message.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    /**
     * set first cache
     */
    private void setFirstCache() {
        IPageCache pageCache = this.getPageCache();
        // The write and the dirty-flag reset happen only once per page, while the flag is not yet
        // "false".
        if (!Boolean.FALSE.toString().equals(pageCache.get(IS_FIRST_LOAD_DATA_FROM_RESULT_TABLE + getView().getPageId()))) {
            getPageCache().put(IS_FIRST_LOAD_DATA_FROM_RESULT_TABLE + getView().getPageId(), Boolean.FALSE.toString());
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * is saved, submitted, audited or history page
     *
     * @return boolean
     */
    private boolean isSubmitOrAuditOrHis() {
        String status = this.getModel().getDataEntity(true).getString("status");
        return !Long.valueOf(0L).equals(this.getModel().getDataEntity(true).getPkValue()) || "submit".equals(status) || "audit".equals(status) || BaseDataHisHelper.isHisPage(this.getView());
    }

    /**
     * clear mul std dim dys
     */
    private void clearDyMulStdDim() {
        // The write is skipped when the field is already empty, so no change to "mulstddimdy" is
        // raised.
        if(!this.getModel().getDataEntity(true).getDynamicObjectCollection("mulstddimdy").isEmpty()) {
            this.getModel().setValue("mulstddimdy", null);
        }
    }

    /**
     * updateStandardDimCollDTO
     *
     * @param standardDimCollDTO StandardDimCollDTO
     */
    private void updateStandardDimCollDTO(StandardDimCollDTO standardDimCollDTO) {
        // Stores the DTO through the service under this page's id.
        SocInsuranceStandardService.updateStandardDimCollDTOCache(this.getView().getPageId(), standardDimCollDTO);
    }

    /**
     * 是否编辑页面
     * @return 是否编辑页面
     */
    private Boolean isEditPage() {
        // The form show parameter must be a BillShowParameter. Add-new and edit bill states, or a
        // version-editing page, count as edit pages.
        BillOperationStatus billStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        return BillOperationStatus.ADDNEW == billStatus || BillOperationStatus.EDIT == billStatus || this.isEditVersionPage();
    }

    /**
     * 是否为编辑历史版本
     * @return boolean
     */
    private boolean isEditVersionPage() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String status = dataEntity.getString("datastatus");
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object fromPage = params.get("hisPage");
        // The change, new-version, copy-version and revise-version pages always count. The plain
        // version page counts only when "datastatus" is empty or equals "-3", since && binds
        // tighter than ||.
        return HisPageEnum.CHANGE_PAGE.getPage().equals(fromPage) || HisPageEnum.NEW_VERSION_PAGE.getPage().equals(fromPage)
                || HisPageEnum.COPY_VERSION_PAGE.getPage().equals(fromPage) || HisPageEnum.REVISE_VERSION_PAGE.getPage().equals(fromPage)
                || HisPageEnum.VERSION_PAGE.getPage().equals(fromPage) && (SITStringUtils.isEmpty(status) || "-3".equals(status));
    }

}
