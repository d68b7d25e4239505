/*
 * Edit-form plugin for a social insurance standard configuration. It registers F7 filters, toolbar
 * click handlers and grid bind listeners, then reacts to field changes and operations. Picking
 * items or standard dimensions opens a filtered list in openSocInsuranceItemBaseView, and
 * closedCallBack rebuilds rentryentity or dentryentity from the returned selection. Changing
 * insurtype first checks for a duplicate configuration, then asks for confirmation before clearing
 * rentryentity; declining restores the old id, which is carried as the confirm's custom value.
 * After binding, after grid binds and after item rows are rebuilt, calrule cells are locked on
 * rentryentity rows whose datasrc is not "C", and a page-cache flag hides the multi-area panel
 * only on the first bind.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandardcfg;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.kingscript.util.Tuple;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITGridUtils;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.business.socinsurance.standardcfg.helper.SocInsuranceStandardCfgHelper;
import kd.sit.sitbs.business.socinsurance.standardcfg.service.SocInsuranceStandardCfgService;

/**
 * 五险一金 标准配置编辑页
 */
public final class SInsuranceStandardCfgEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
        EntryGridBindDataListener {

    /**
     * Operation key compared against FormOperate.getOperateKey() in beforeDoOperation, so it must
     * equal the operation's configured key exactly.
     */
    private static final String ADD_SOC_INSURE_ITEM = "addsinsuritem";

    private static final String DEL_SOC_INSURE_ITEM = "delsinsuritem";

    private static final String ADD_STD_DIM = "addstddim";

    private static final String DEL_STD_DIM_BTN = "delstddim";

    private static final String MOVE_ENTRY_UP = "moveentryup";

    private static final String MOVE_ENTRY_DOWN = "moveentrydown";

    /**
     * Key of the panel toggled by setPayInMultipleFlexVisible; it is shown only when
     * ispayinmultiplearea turns from true to false.
     */
    private static final String PAY_IN_MULTIPLE_AREA_FLEX = "payinmultipleareatipsflex";

    /**
     * 需要锁住变动类型，来源列字段的 分录页签标识
     */
    private static final Set<String> NEED_LOCK_ENTRY_ENTITY_SET = ImmutableSetUtil.of(
            "dentryentity",
            "rentryentity");

    /**
     * 需要锁住的字段
     */
    private static final Set<String> NEED_LOCK_ENTTITY_FIELD = ImmutableSetUtil.of(
           "datasrc");

    /**
     * Makes this plugin the F7 listener for country and insurtype and the click listener for the
     * toolbar keys. It also becomes the bind-data listener on both lockable grids, so
     * lockCellIfNeeded reruns after every grid bind.
     */
    @Override
    public void registerListener(final EventObject event) {
        super.registerListener(event);
        SInsuranceCommonService.createInstance().multiSetBeforeF7SelectListener(this, new String[]{
                "country", "insurtype"});
        addClickListeners(new String[]{ADD_SOC_INSURE_ITEM,
                DEL_SOC_INSURE_ITEM, ADD_STD_DIM, MOVE_ENTRY_UP, MOVE_ENTRY_DOWN});
        // 设置锁定行数据绑定的监听
        for (String lockEntryEntity : NEED_LOCK_ENTRY_ENTITY_SET) {
            // Each key in NEED_LOCK_ENTRY_ENTITY_SET must name an entry grid on this form; a null
            // control would fail on the next line.
            EntryGrid entryGrid = this.getView().getControl(lockEntryEntity);
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * On a new record this seeds default dimension rows and hides the flex panel, then resets the
     * dirty flag so the seeded rows don't count as user edits.
     */
    @Override
    public void afterCreateNewData(final EventObject event) {
        super.afterCreateNewData(event);
        // Must run before setDataChanged(false) below; otherwise the seeded rows would leave the
        // model marked as changed.
        this.createDefaultDimEntryEntity();
        // 新增时，默认隐藏灵活开窗控件
        this.setPayInMultipleFlexVisible(false);
        // 平台会修改数据源类型，标识会变成脏数据，这里清除一下
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 成为基础数据后，五险种类字段不可修改
        if (!Long.valueOf(0L).equals(getModel().getDataEntity().getPkValue())) {
            // Reached only when the primary key is not 0, so a record that already has a key can
            // no longer change its insurance type.
            this.getView().setEnable(Boolean.FALSE, new String[]{"insurtype"});
        }
        // 设置单元格锁定
        this.lockCellIfNeeded(null);
        // The flag lives in the page cache and survives rebinds of the same page. The panel is
        // therefore hidden only on the first bind, and later binds keep whatever visibility
        // propertyChanged set.
        String firstKey = "firstKey";
        if (!Boolean.TRUE.toString().equals(this.getPageCache().get(firstKey))) {
            // 首次绑定时默认隐藏灵活开窗控件
            this.setPayInMultipleFlexVisible(false);
            this.getPageCache().put(firstKey, Boolean.TRUE.toString());
        }
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // The null check guards the history-page lookup; on a history page, number and insurtype
        // are forced read-only every time a view is attached.
        if (formView != null && BaseDataHisHelper.isHisPage(formView)) {
            // 历史页面，这里重新设置一下只读属性
            getView().setEnable(Boolean.FALSE, new String[]{"number", "insurtype"});
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // Reapplies all cell locks each time one of the registered grids binds data, so the locks
        // reflect the rows currently shown.
        this.lockCellIfNeeded(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        // Only changeSets[0] is inspected below, so for a batch change only the first row's change
        // drives the logic.
        ChangeData[] changeSets = args.getChangeSet();
        if (HRArrayUtils.isEmpty(changeSets)) {
            return;
        }
        final String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case "insurtype":
                // 同一地区社保类型只能新增一个，不允许重复
                if (this.checkInsurTypeForSameCountry(changeSets[0])) {
                    // The duplicate check has already restored the previous insurtype, so no
                    // confirmation is shown.
                    break;
                }
                // 改变前后数据没变时，不重复校验
                if (this.checkDataUnChanged(changeSets)) {
                    break;
                }
                // With no imported item rows there is nothing to clear, so the new type is
                // accepted without asking.
                if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("rentryentity"))) {
                    break;
                }
                // 社保类型发生变化时,引入的参保险种会被清空
                String insurTypeId = "";
                // The old id becomes the confirm's custom value so confirmCallBack can restore it
                // on cancel; an empty string means there was no previous type and nothing is
                // restored.
                if (changeSets[0].getOldValue() != null) {
                    insurTypeId = ((DynamicObject) changeSets[0].getOldValue()).getString("id");
                }
                this.getView().showConfirm(SocInsuranceErrInfoEnum.INSUR_TYPE_CHANGED.getErrInfo(), null,
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("insurance_type_changed"),
                        null, insurTypeId);
                break;
            case "paramtype":
                // 更新多维基数类型entry视图的状态
                this.updateMultiDimEntryViewList(changeSets[0]);
                break;
            case "ispayinmultiplearea":
                ChangeData changeSet = changeSets[0];
                // 只有从 是 切换到了 否 时，才弹出灵活开窗控件
                boolean visible = Boolean.TRUE.equals(changeSet.getOldValue())
                        && Boolean.FALSE.equals(changeSet.getNewValue());
                // Example: a change from true to false shows the panel; a change from false to
                // true, or any change from null, hides it.
                this.setPayInMultipleFlexVisible(visible);
                break;
            default:
                break;
        }
    }

    /**
     * 添加字段过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {

        // Only insurtype gets an extra filter here; country is registered too but falls to
        // default, so its lookup is left unchanged.
        final String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "insurtype":
                // 社保类型过滤
                final QFilter filter = SocInsuranceStandardCfgService.createInstance().getCommonQFilter
                        (this.getModel().getDataEntity(), "sitbs_welfaretype");
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case ADD_SOC_INSURE_ITEM:
                // A zero insurtype id is treated as no type selected; the item picker needs a
                // type, so the operation is cancelled with a tip.
                if (getModel().getDataEntity(true).getLong("insurtype.id") == 0L) {
                    this.getView().showTipNotification(SocInsuranceErrInfoEnum.INSUR_TYPE_NOT_EXISTS.getErrInfo());
                    args.setCancel(true);
                } else {
                    this.openSocInsuranceItemBaseView("sitbs_insuranceitem", "rentryentity",
                            "insuritem.id");
                }
                break;
            case ADD_STD_DIM:
                this.openSocInsuranceItemBaseView("sitbs_sinsurstddim", "dentryentity",
                        "sinsurstddim.id");
                break;
            case "changesave":
            case "save":
            case "submit":
            case "audit":
            case "confirmchange":
                // Every save-like operation gets is_detail_view set to the string form of true, so
                // readers of the option must compare against "true".
                OperateOption option = formOperate.getOption();
                option.setVariableValue("is_detail_view", Boolean.TRUE.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Moving or deleting rows shifts row indexes, so datasrc editability is recomputed for every
     * rentryentity row: it is enabled only where datasrc is "C".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (MOVE_ENTRY_UP.equals(operateKey) || MOVE_ENTRY_DOWN.equals(operateKey)
        || DEL_SOC_INSURE_ITEM.equals(operateKey)) {
            DynamicObjectCollection resultEntryEntity = this.getModel().getEntryEntity("rentryentity");
            for (int i = 0; i < resultEntryEntity.size(); i++) {
                DynamicObject resultEntity = resultEntryEntity.get(i);
                if ("C".equals(resultEntity.getString("datasrc"))) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"datasrc"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"datasrc"});
                }
            }

        }
    }

    /**
     * Handles the insurtype-change confirmation. Yes deletes every imported item row; any other
     * result writes the old type back between beginInit and endInit, so the restore is not handled
     * as a new user change.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //确认框
        if ("insurance_type_changed".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //清空引入险种分录数据
                this.getModel().deleteEntryData("rentryentity");
                this.getView().updateView("rentryentity");
            } else {
                String insurTypeId = messageBoxClosedEvent.getCustomVaule();
                // An empty or missing id means there was no previous type, so the new value stays.
                if (insurTypeId != null && insurTypeId.length() > 0) {
                    this.getModel().beginInit();
                    try {
                        // parseLong throws on a non-numeric id; the exception is rethrown as a
                        // business exception that carries the parse message.
                        this.getModel().setValue("insurtype", Long.parseLong(insurTypeId));
                    } catch (Exception e) {
                        throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                    }
                    this.getModel().endInit();
                    // Only insurtype is refreshed, because rentryentity is untouched on this path.
                    this.getView().updateView("insurtype");
                }
            }
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // A null return leaves both grids unchanged.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // The action id is the bill form id given to CloseCallBack in
        // openSocInsuranceItemBaseView, which routes the selection to the matching grid.
        switch (closedCallBackEvent.getActionId()) {
            case "sitbs_insuranceitem":
                // 引入险种回调
                this.updateEntryEntity(returnData);
                break;
            case "sitbs_sinsurstddim":
                // 选择多维基数回调
                this.updateDimEntryEntity(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * 改变前后数据没变时，不重复校验
     *
     * @param changeSets 改变集
     * @return true-没变 false-变了
     */
    private boolean checkDataUnChanged(ChangeData[] changeSets) {
        // Returns true only when both values exist and their ids match; a change from or to null
        // counts as a change.
        DynamicObject oldDyObj = (DynamicObject) changeSets[0].getOldValue();
        DynamicObject newDyObj = (DynamicObject) changeSets[0].getNewValue();
        return oldDyObj != null && newDyObj != null && oldDyObj.getLong("id") == newDyObj.getLong("id");
    }


    /***
     * 打开险种或多维基数的选择列表
     *
     */
    private void openSocInsuranceItemBaseView(String billFormId, String entryEntityNumber, String fieldKey) {



        // 获取当前行号记录到模型
        int currRowIndex = ((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
                .getEntryState(entryEntityNumber)
                .getFocusRow();
        // The client's focused row is copied into the model as the current row before the dialog
        // opens.
        this.getModel().setEntryCurrentRowIndex(entryEntityNumber, currRowIndex);
        // The true argument requests multi-select; the form id is then replaced with
        // sitbp_allowreturnnullf7.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(billFormId, true);
        showParameter.setFormId("sitbp_allowreturnnullf7");
        // billFormId doubles as the callback action id that closedCallBack switches on.
        showParameter.setCloseCallBack(new CloseCallBack(this, billFormId));
        final QFilter filter = SocInsuranceStandardCfgService.createInstance().getCommonQFilter
                (this.getModel().getDataEntity(), billFormId);
        // getSelectedData builds the same common filter, so preselected rows are limited to what
        // the list itself can show.
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        //打开界面选中之前已经选过的数据
        Object[] selectedInsuranceItemArr = this.getSelectedData(billFormId, entryEntityNumber, fieldKey);
        // Preselection is skipped when the grid is empty or none of its ids pass the filter.
        if (!HRArrayUtils.isEmpty(selectedInsuranceItemArr)) {
            showParameter.setSelectedRows(selectedInsuranceItemArr);
        }
        //打开界面
        this.getView().showForm(showParameter);
    }

    /**
     * 获取需要选中的险种或多维基数的ID
     *
     */
    private Object[] getSelectedData(String billFormId, String entryEntityNumber, String fieldKey) {
        // The empty array is the result meaning no preselection.
        Object[] selectedInsuranceItemArr = new Object[0];
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityNumber);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return selectedInsuranceItemArr;
        }
        // Collects the referenced id from every row in grid order; for example, two item rows give
        // insuritem.id values such as [11, 12].
        final List<Long> selectedIds = entryEntity.stream()
                .map(dyObj -> dyObj.getLong(fieldKey))
                .collect(Collectors.toList());
        final QFilter filter = SocInsuranceStandardCfgService.createInstance().getCommonQFilter
                (this.getModel().getDataEntity(), billFormId);
        // Narrows the common filter to the ids already in the grid, so only records meeting both
        // conditions come back.
        filter.and("id", "in", selectedIds);
        //选中当前数据
        selectedInsuranceItemArr = SocInsuranceStandardCfgHelper.getValidSelectedIds(billFormId, filter);
        return selectedInsuranceItemArr;
    }

    /**
     * 设置险种表格
     *
     */
    private void updateEntryEntity(Object returnData) {
        // The returned selection is cast to ListSelectedRowCollection with Long primary keys; any
        // other type would fail these casts.
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        // 转成险种ID
        final Set<Long> newInsuranceItemIds = listSelectedRowCollection.stream()
                .map(obj -> (Long) obj.getPrimaryKeyValue())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // 移除多余的险种
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rentryentity");
        final Iterator<DynamicObject> iterator = entryEntity.iterator();
        // Rows missing from the new pick are removed from the live collection, and kept rows drop
        // their id from the set, so the set ends up holding only newly picked ids. Example: rows
        // [A, B, C] with picks {B, D} leave rows [B] and the set {D}.
        while (iterator.hasNext()) {
            final DynamicObject entryDyObj = iterator.next();
            final long insuranceItemId = entryDyObj.getLong("insuritem.id");
            // 旧的险种不属于新的险种范围中
            if (!newInsuranceItemIds.contains(insuranceItemId)) {
                iterator.remove();
                continue;
            }
            // 已存在的险种从set中移除，则最后剩余的就是需要新增的
            newInsuranceItemIds.remove(insuranceItemId);
        }
        // 构造新的视图，重新添加一次引入险种分录数据
        final TableValueSetter vs = new TableValueSetter();
        // The index runs across both loops, so kept rows come first in their existing order,
        // followed by new items in pick order.
        int index = 0;
        for (final DynamicObject lastInsuranceItemDyObj : entryEntity) {
            // 旧的保留的险种
            final long insurItemId = lastInsuranceItemDyObj.getLong("insuritem.id");
            vs.set("insuritem", insurItemId, index);
            vs.set("isuseroundtype", lastInsuranceItemDyObj.getString("isuseroundtype"), index);
            vs.set("datasrc", lastInsuranceItemDyObj.getString("datasrc"), index);
            vs.set("calrule", lastInsuranceItemDyObj.getString("calrule"), index);
            index = index + 1;
        }
        // Yields a key/value pair per item id, used below as isuseroundtype and datasrc for new
        // rows; new rows start with no calrule.
        Map<Long, Tuple<String, String>> itemAndRefAttrMap = SocInsuranceStandardCfgHelper.queryInsuranceItemAttr(newInsuranceItemIds);
        for (final Long insurItemId : newInsuranceItemIds) {
            Tuple<String, String> attrInfo = itemAndRefAttrMap.get(insurItemId);
            if (attrInfo == null) {
                // 查不到险种属性时跳过
                continue;
            }
            // 新增的险种
            vs.set("insuritem", insurItemId, index);
            vs.set("isuseroundtype", attrInfo.getKey(), index);
            vs.set("datasrc", attrInfo.getValue(), index);
            vs.set("calrule", null, index);
            index = index + 1;
        }
        // 先删除所有行
        model.deleteEntryData("rentryentity");
        // 重新引入险种分录数据
        this.getModel().batchCreateNewEntryRow("rentryentity", vs);
        // The kept rows were copied into vs before the grid was emptied, so deleting every row and
        // batch-creating from vs rebuilds the grid in the merged order.
        model.endInit();
        // 视图刷新
        this.getView().updateView("rentryentity");
        // Only datasrc is relocked, which locks calrule on the rebuilt rows whose datasrc is not
        // "C".
        this.lockCellIfNeeded("datasrc");
    }

    /**
     * 设置单元格锁定
     *
     * @param fieldName 为空时处理所有需要锁定的字段
     */
    private void lockCellIfNeeded(String fieldName) {
        // Null means every field in NEED_LOCK_ENTTITY_FIELD; a named field outside that set is
        // ignored.
        if (fieldName == null) {
            for (String locKField : NEED_LOCK_ENTTITY_FIELD) {
                this.lockCell(locKField);
            }
            return;
        }
        // 只处理需要锁定字段的锁定
        if (NEED_LOCK_ENTTITY_FIELD.contains(fieldName)) {
            this.lockCell(fieldName);
        }
    }

    private void lockCell(String locKField) {
        // basetype maps to dentryentity and locks its own column; any other field, such as
        // datasrc, maps to rentryentity and locks the calrule column instead of the field itself.
        String entryEntity = "basetype".equals(locKField) ? "dentryentity" : "rentryentity";
        int[] rowIndexes = this.needLockRows(entryEntity);
        // When no rows qualify, the grid is not called at all.
        if (rowIndexes == null || rowIndexes.length == 0) {
            return;
        }
        // Maps a column key to zero-based row indexes; for example, {calrule: [0, 2]} locks
        // calrule in the first and third rows.
        Map<String, int[]> cellMap = new HashMap<>(16);
        String currLockField = "basetype".equals(locKField) ? "basetype" : "calrule";
        cellMap.put(currLockField, rowIndexes);
        SITGridUtils.lockCell((IClientViewProxy) this.getView().getService(IClientViewProxy.class),
                entryEntity, cellMap, true);
    }

    /**
     * 获取分录中需要锁定的行索引
     */
    private int[] needLockRows(String entryEntityName) {

        // Grids outside NEED_LOCK_ENTRY_ENTITY_SET, and empty grids, yield an empty array.
        if (!NEED_LOCK_ENTRY_ENTITY_SET.contains(entryEntityName)) {
            return new int[0];
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityName);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return new int[0];
        }

        switch (entryEntityName) {
            case "dentryentity":
                // seq is one-based, so seq - 1 gives the grid row index; a dentryentity row is
                // locked unless its paramtype is "B".
                return entryEntity.stream()
                        .filter(dyObj -> !"B".equals(dyObj.getString("paramtype")))
                        .mapToInt(dyObj -> dyObj.getInt("seq") - 1)
                        .toArray();
            case "rentryentity":
                // A rentryentity row is locked unless its datasrc is "C", the same rule
                // afterDoOperation uses. Example: seqs 1, 2 and 3 with datasrc X, C and Y give [0,
                // 2].
                return entryEntity.stream()
                        .filter(entry -> !"C".equals(entry.getString("datasrc")))
                        .mapToInt(dyObj -> dyObj.getInt("seq") - 1)
                        .toArray();
            default:
                return new int[0];
        }

    }

    /**
     * 设置标准维度表格
     *
     * @param returnData returnData
     */
    private void updateDimEntryEntity(Object returnData) {
        // Unlike updateEntryEntity, the grid is fully replaced by the picked dimensions, so no
        // existing row value other than sinsurstddim carries over.
        final ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        // 转成标准维度ID
        final Set<Long> newStdDimIds = listSelectedRowCollection.stream()
                .map(obj -> (Long) obj.getPrimaryKeyValue())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        getModel().deleteEntryData("dentryentity");
        model.beginInit();
        final TableValueSetter vs = new TableValueSetter();
        vs.addField("sinsurstddim", new Object[0]);
        // One row per picked id; the LinkedHashSet keeps pick order and drops duplicates.
        newStdDimIds.forEach(stdDimId -> vs.addRow(stdDimId));
        // 重新创建标准维度分录数据
        this.getModel().batchCreateNewEntryRow("dentryentity", vs);
        model.endInit();
        // 视图刷新
        this.getView().updateView("dentryentity");

    }


    private void createDefaultDimEntryEntity() {
        // Defaults are seeded only when the dimension grid is empty and boid is not positive.
        long boid = getModel().getDataEntity(true).getLong("boid");
        if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("dentryentity"))
                && boid <= 0L) {
            // 国家地区为 1000001 时，默认创建标准维度
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // country.id is compared as a string against a fixed id; any other country gets no
            // default rows.
            if (String.valueOf(SInsuranceConstants.COUNTRY_ID_CHINA).equals(dataEntity.getString("country.id"))) {
                AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                model.beginInit();
                model.deleteEntryData("dentryentity");
                // Two default dimensions are added in a fixed order using constant ids, as a
                // single sinsurstddim column.
                final TableValueSetter vs = new TableValueSetter();
                vs.addField("sinsurstddim", new Object[0]);
                // 户籍性质
                vs.addRow(SInsuranceConstants.DIM_REGISTER_TYPE_ID);
                vs.addRow(SInsuranceConstants.DIM_CATEGORY_ID);
                // 重新创建标准维度分录数据
                this.getModel().batchCreateNewEntryRow("dentryentity", vs);
                model.endInit();
            }
            return;
        }
    }

    private void updateMultiDimEntryViewList(ChangeData changeData) {
        // The change's row index selects the dimension row. Any paramtype other than "B" clears
        // basetype directly on the data object, and only that row is then refreshed.
        final DynamicObject dynamicObject = this.getModel().getEntryEntity("dentryentity")
                .get(changeData.getRowIndex());
        if (!"B".equals(changeData.getNewValue())) {
            dynamicObject.set("basetype", null);
        }
        this.getView().updateView("dentryentity", changeData.getRowIndex());
    }

    private boolean checkInsurTypeForSameCountry(ChangeData changeSet) {
        final DynamicObject insurTypeDy = (DynamicObject) changeSet.getNewValue();
        // A null type or a key of 0 means the field was cleared, which is never a duplicate.
        if (insurTypeDy == null || Long.valueOf(0L).equals(insurTypeDy.getPkValue())) {
            return false;
        }

        IDataModel iDataModel = this.getModel();
        final DynamicObject dataEntity = iDataModel.getDataEntity();
        // 同一国家地区、同一业务对象下的社保类型，不允许重复
        String insurTypeCfgName = SocInsuranceStandardCfgHelper.queryInsurTypeCfgInfo(insurTypeDy.getLong("id"),
                dataEntity.getLong("country.id"),
                dataEntity.getLong("boid")
        );
        // A non-empty name means another configuration already uses this type for the same country
        // and boid; that name appears in the message.
        if (!HRStringUtils.isEmpty(insurTypeCfgName)) {
            String errInfo = MessageFormat.format(
                    SocInsuranceErrInfoEnum.INSUR_TYPE_EXISTS_FOR_SAME_COUNTRY_AND_STD_CFG.getErrInfo(),
                    insurTypeDy.getString("name"),
                    insurTypeCfgName
            );
            this.getView().showTipNotification(errInfo);
            // 恢复原来的值
            iDataModel.beginInit();
            // The previous value is restored between beginInit and endInit, the same pattern
            // confirmCallBack uses to restore a value.
            iDataModel.setValue("insurtype", changeSet.getOldValue());
            iDataModel.endInit();
            // Returning true makes propertyChanged stop without showing the change confirmation.
            return true;
        }
        return false;
    }

    private void setPayInMultipleFlexVisible(boolean visible) {
        this.getView().setVisible(visible, new String[]{PAY_IN_MULTIPLE_AREA_FLEX});
    }
}
