/*
 * Drives the edit form of a tax calculation rule: it sets and locks country, currency and tax
 * category, filters the tax-category picker, and keeps a grid of calculation formulas in step with
 * the header. Changing the tax category or the effective date (bsed) while formulas exist opens a
 * confirm dialog, and the page cache carries state between the change event, the dialog callback
 * and later clicks ("isdone", "oldvaluetorecover", "oldBsed", "changingBsed"). Formulas are picked
 * in a multi-select list whose close callback merges them into the grid after CalRuleHelper
 * checks. A modal reorder page returns a target row that setMove turns into row moves, and
 * calindex is kept equal to seq when rows are packaged and after deletes or moves.
 */
package kd.sit.sitbs.formplugin.web.calrule;

import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.tree.TreeFilterParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbs.business.calrule.CalRuleHelper;

/**
 * Also listens for F7 opening on the currency, country and taxcategory fields, but only
 * taxcategory gets a filter; the other two pass through unchanged.
 */
public final class CalRuleEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(CalRuleEdit.class);
    /**
     * Toolbar whose item clicks reach itemClick.
     */
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    /**
     * The three basedata controls must exist on the form, because each is used with no null
     * check.
     */
    public void registerListener(EventObject ex) {
        super.registerListener(ex);
        this.addItemClickListeners(new String[]{ADVCONTOOLBARAP});
        BasedataEdit currencyBE = this.getControl("currency");
        BasedataEdit countryBE = this.getControl("country");
        BasedataEdit taxCategoryBE = this.getControl("taxcategory");
        currencyBE.addBeforeF7SelectListener(this);
        countryBE.addBeforeF7SelectListener(this);
        taxCategoryBE.addBeforeF7SelectListener(this);
    }

    public void initialize() {
        EntryGrid entryGrid = this.getControl("calruleitementry");
        // Every row sent to the client gets calindex overwritten with its current seq, so the
        // shown order number follows the row position even when the stored calindex is stale.
        entryGrid.addPackageDataListener((pkEvent) -> {
            pkEvent.getRowData().set("calindex", pkEvent.getRowData().get("seq"));
        });
        super.initialize();
    }

    /**
     * Order matters: defaults are set first, setFieldIfInsertHisVersion may then overwrite them
     * with current-version values, and setDataChanged(false) comes last so these setValue calls do
     * not leave the form marked as changed.
     */
    public void afterBindData(EventObject ex) {
        super.afterBindData(ex);
        this.setCountryAndCurrency();
        this.setTaxCategory();
        this.setFieldIfInsertHisVersion();
        this.setBtnInvisiable();
        this.getModel().setDataChanged(false);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
        String key = basedataEdit.getKey();
        switch (key) {
            case "taxcategory":
                this.showTaxCategoryF7(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to header edits; the taxcategory case may call setValue on taxcategory itself, which
     * re-enters this method, and the "isdone" flag stops that nested call.
     */
    public void propertyChanged(PropertyChangedArgs ex) {
        String propertyName = ex.getProperty().getName();
        ChangeData[] changeData = ex.getChangeSet();
        switch (propertyName) {
            // The tax-category picker is filtered by country type and country, so a change to
            // either clears the chosen category.
            case "countrytype":
            case "country":
                this.getModel().setValue("taxcategory", null);
                return;
            case "taxcategory":
                // "isdone" is written only just before this handler reverts taxcategory itself;
                // the nested event consumes it and returns, so the revert is not validated or
                // confirmed a second time.
                if (YesOrNoEnum.YES.getCode().equals(this.getPageCache().get("isdone"))) {
                    this.getPageCache().remove("isdone");
                    return;
                }

                DynamicObject newTaxCategory = (DynamicObject)changeData[0].getNewValue();
                DynamicObject oldTaxCategory;
                if (!ObjectUtils.isEmpty(newTaxCategory)) {
                    long id = this.getModel().getDataEntity().getLong("id");
                    long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
                    // Asks CalRuleHelper whether the new category may be used by this rule (its
                    // id) in its create org; the error text below describes a false result as
                    // another rule for that category already existing in the org within the
                    // effective date.
                    boolean pass = CalRuleHelper.checkTaxCategoryAndCalrule(newTaxCategory.getLong("id"), id, createOrgId);
                    if (pass) {
                        int count = this.getModel().getEntryRowCount("calruleitementry");
                        // The new value is already applied when the dialog opens; the
                        // "changeTaxCategory2" callback then either clears the formulas or
                        // restores the old category.
                        if (count != 0) {
                            String msg = ResManager.loadKDString("个税种类变更会导致已选个税计算公式被清空，确定要继续吗？", "CalRuleEdit_9", "sit-sitbs-formplugin", new Object[0]);
                            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("changeTaxCategory2", this));
                        }

                        // The old id is cached for the cancel branch of confirmCallBack; this
                        // write also happens when the grid is empty and no dialog opens.
                        oldTaxCategory = (DynamicObject)changeData[0].getOldValue();
                        if (!ObjectUtils.isEmpty(oldTaxCategory)) {
                            this.getPageCache().put("oldvaluetorecover", String.valueOf(oldTaxCategory.getLong("id")));
                        }
                    } else {
                        // Rejected category: the message names the category and the create org,
                        // and the field goes back to the old category, or to empty, with "isdone"
                        // set first.
                        this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("{0}在当前生效日期内，创建组织{1}下已经存在计算规则。", "CalRuleEdit_1", "sit-sitbs-formplugin", new Object[0]), newTaxCategory.getString("name"), this.getModel().getDataEntity().getString("createorg.name")));
                        oldTaxCategory = (DynamicObject)changeData[0].getOldValue();
                        this.getPageCache().put("isdone", YesOrNoEnum.YES.getCode());
                        if (!ObjectUtils.isEmpty(oldTaxCategory)) {
                            this.getModel().setValue("taxcategory", oldTaxCategory.getLong("id"));
                        } else {
                            this.getModel().setValue("taxcategory", null);
                        }
                    }
                } else {
                    // An emptied category is put back to its previous value under the "isdone"
                    // flag, so through this handler a set category can be replaced but not
                    // cleared.
                    oldTaxCategory = (DynamicObject)changeData[0].getOldValue();
                    if (!ObjectUtils.isEmpty(oldTaxCategory)) {
                        this.getPageCache().put("isdone", YesOrNoEnum.YES.getCode());
                        this.getModel().setValue("taxcategory", oldTaxCategory.getLong("id"));
                        this.getView().updateView("taxcategory");
                    }
                }
                break;
            case "bsed":
                this.comfirmChangeBsed(ex);
                break;
            default:
                break;
        }

    }

    /**
     * "move" opens the reorder page and "addformula" opens the formula picker; other keys are left
     * to the parent class.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "move":
                this.openMovePage();
                break;
            case "addformula":
                this.openFormulaF7();
                break;
            default:
                break;
        }

    }

    /**
     * Handles both confirm dialogs; each callback id matches the one given to showConfirm.
     */
    public void confirmCallBack(MessageBoxClosedEvent ex) {
        String callBackId = ex.getCallBackId();
        switch (callBackId) {
            case "changeTaxCategory2":
                if (MessageBoxResult.Yes.equals(ex.getResult())) {
                    this.clearCalruleItemEntry();
                } else {
                    // Cancel: restore the category cached in propertyChanged, inside
                    // beginInit/endInit so the restore does not raise the change handling again;
                    // updateView sends the value to the client.
                    String oldTaxcategoryId = this.getPageCache().get("oldvaluetorecover");
                    if (Strings.isNullOrEmpty(oldTaxcategoryId)) {
                        this.getModel().beginInit();
                        this.getModel().setValue("taxcategory", null);
                        this.getView().updateView("taxcategory");
                        this.getModel().endInit();
                    } else {
                        this.getModel().beginInit();
                        this.getModel().setValue("taxcategory", Long.valueOf(oldTaxcategoryId));
                        this.getView().updateView("taxcategory");
                        this.getModel().endInit();
                        this.getPageCache().remove("oldvaluetorecover");
                    }
                }

                return;
            case "changeBsed":
                // The pending-date flag is removed before the answer is checked, so operations are
                // no longer cancelled whatever the user chose.
                this.getView().getPageCache().remove("changingBsed");
                if (MessageBoxResult.Yes.equals(ex.getResult())) {
                    this.clearCalruleItemEntry();
                } else {
                    AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                    model.beginInit();
                    // The previous date was stored as JSON by comfirmChangeBsed; with no stored
                    // value the date is reset to null.
                    String oldBsedJson = this.getView().getPageCache().get("oldBsed");
                    Date oldBsed = null;
                    if (!StringUtils.isEmpty(oldBsedJson)) {
                        oldBsed = SerializationUtils.fromJsonString(oldBsedJson, Date.class);
                    }

                    this.getModel().setValue("bsed", oldBsed);
                    model.endInit();
                    // A full view refresh, because the date was put back in init mode.
                    this.getView().updateView();
                }
                break;
            default:
                break;
        }
    }

    public void closedCallBack(ClosedCallBackEvent ex) {
        String callStr = ex.getActionId();
        switch (callStr) {
            // Each action id matches the CloseCallBack given when that page was opened.
            case "taxCategory":
                this.afterCloseTaxcategoryF7(ex);
                break;
            case "addFormula":
                this.afterCloseFormulaF7(ex);
                break;
            case "callbackmovesync":
                Object returnData = ex.getReturnData();
                // No return data means the reorder page closed without a result, so the grid stays
                // as it is.
                if (returnData == null) {
                    return;
                }

                Map<String, Object> retMap = (Map)returnData;
                this.setMove(retMap);
                break;
            default:
                break;
        }

    }

    /**
     * Runs before every operation; the date-change check below applies to all operation keys, not
     * only saves.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Preset rules cannot enter change mode; otherwise the tax category is locked for the
        // change.
        if ("change".equals(operateKey)) {
            boolean isSysPreSet = this.getModel().getDataEntity().getBoolean("issyspreset");
            if (isSysPreSet) {
                this.getView().showErrorNotification(ResManager.loadKDString("预置数据不允许修改。", "CalRuleEdit_12", "sit-sitbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            this.getView().setEnable(Boolean.FALSE, new String[]{"taxcategory"});
        }

        // While a date change awaits its confirm answer, the first operation is cancelled and the
        // flag removed, so a second attempt goes through. Example: the user edits bsed with
        // formulas in the grid and clicks save before answering; that save is cancelled.
        String changingBsed = this.getView().getPageCache().get("changingBsed");
        if (!StringUtils.isEmpty(changingBsed)) {
            args.setCancel(true);
            this.getView().getPageCache().remove("changingBsed");
        } else if ("save".equals(operateKey) || "submit".equals(operateKey) || "confirmchange".equals(operateKey)) {
            // Save, submit and confirmchange need at least one formula row.
            this.validateFormulas(args);
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case "viewformula":
                // The current grid row gives the formula to show; a row without a formula opens
                // nothing.
                int index = this.getModel().getEntryCurrentRowIndex("calruleitementry");
                DynamicObject entryRow = this.getModel().getEntryRowEntity("calruleitementry", index);
                DynamicObject formulaObj = entryRow.getDynamicObject("formula");
                if (formulaObj != null) {
                    CalRuleHelper.openFormulaSettingPage(this.getView(), formulaObj.getLong("id"), formulaObj.getString("name"));
                }

                // The result is marked failed, without a message and with no success ids, so this
                // navigation is not reported as a completed operation.
                args.getOperationResult().setSuccess(false);
                args.getOperationResult().setShowMessage(false);
                args.getOperationResult().setSuccessPkIds(new ArrayList<>());
                break;
            default:
                break;
        }
    }

    /**
     * Removes every formula row and redraws the grid; both confirm callbacks use it when the user
     * accepts.
     */
    private void clearCalruleItemEntry() {
        this.getModel().deleteEntryData("calruleitementry");
        this.getView().updateView("calruleitementry");
    }

    /**
     * Only checks that the grid is not empty; the contents of the formulas are not checked here.
     */
    private void validateFormulas(BeforeDoOperationEventArgs args) {
        int count = this.getModel().getEntryRowCount("calruleitementry");
        if (count == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择个税计算公式。", "CalRuleEdit_0", "sit-sitbs-formplugin", new Object[0]));
            args.setCancel(true);
        }

    }

    /**
     * Takes the first selected row only; the key must be a Long for the cast, and setValue sends
     * it through the taxcategory checks in propertyChanged.
     */
    private void afterCloseTaxcategoryF7(ClosedCallBackEvent ex) {
        Object returnData = ex.getReturnData();
        ListSelectedRowCollection returnDataCollection = null;
        if (!HRObjectUtils.isEmpty(returnData)) {
            returnDataCollection = (ListSelectedRowCollection)returnData;
        }

        if (null != returnDataCollection && returnDataCollection.size() != 0) {
            long taxCategoryId = (Long)returnDataCollection.get(0).getPrimaryKeyValue();
            this.getModel().setValue("taxcategory", taxCategoryId);
        }
    }

    /**
     * Merges picked formulas into the grid: ids already in the grid are dropped, the rest are
     * loaded and checked by CalRuleHelper, and the whole grid is rebuilt from old plus new
     * formulas.
     */
    private void afterCloseFormulaF7(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnDataCollection = null;
        if (!HRObjectUtils.isEmpty(closedCallBackEvent)) {
            returnDataCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        }

        if (null != returnDataCollection && returnDataCollection.size() != 0) {
            IFormView view = this.getView();
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            DynamicObjectCollection oldEntryEntityDys = model.getEntryEntity("calruleitementry");
            Object[] toAddFormulIds;
            if (oldEntryEntityDys.size() != 0) {
                // Each existing row is expected to hold a formula; its ids become the set that
                // duplicates are matched against.
                Set<Long> oldFormulaIds = oldEntryEntityDys.stream().map((oldDy) -> {
                    return oldDy.getDynamicObject("formula").getLong("id");
                }).collect(Collectors.toSet());
                toAddFormulIds = returnDataCollection.stream().filter((listSelectedRow) -> {
                    // The set holds Long values, so a key matches only when it is a Long with the
                    // same value.
                    return !oldFormulaIds.contains(listSelectedRow.getPrimaryKeyValue());
                }).map(ListSelectedRow::getPrimaryKeyValue).toArray();
            } else {
                toAddFormulIds = returnDataCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            }

            // Every picked formula is already in the grid, so nothing changes and no summary is
            // shown.
            if (toAddFormulIds.length == 0) {
                return;
            }

            List<DynamicObject> formulaDys = CalRuleHelper.getFormulaDys(toAddFormulIds);
            if (CollectionUtils.isEmpty(formulaDys)) {
                return;
            }

            List<DynamicObject> unPassEntryFormulaDys = new ArrayList<>(formulaDys.size());
            // checkEntryFormula fills unPassEntryFormulaDys from the new formulas and the current
            // rows, and checkSameTaxItemFormula fills unPassFormulaDys from within the new batch;
            // the summary texts describe these as a tax item already in the grid and a tax item
            // with several formulas.
            CalRuleHelper.checkEntryFormula(formulaDys, unPassEntryFormulaDys, oldEntryEntityDys);
            List<DynamicObject> unPassFormulaDys = new ArrayList<>(formulaDys.size());
            CalRuleHelper.checkSameTaxItemFormula(formulaDys, unPassFormulaDys);
            // Existing formulas come first and new ones are appended, so current order is kept.
            // Example: grid A,B and picks B,C give toAdd [C] and rebuilt rows A,B,C.
            List<DynamicObject> allFormulaDys = new ArrayList<>(oldEntryEntityDys.size() + formulaDys.size());
            allFormulaDys.addAll(oldEntryEntityDys.stream().map((entryDy) -> {
                return entryDy.getDynamicObject("formula");
            }).collect(Collectors.toList()));
            allFormulaDys.addAll(formulaDys);
            // All rows are deleted and then created in one batch; creation runs in init mode, so
            // updateView below is needed to show them.
            this.getModel().deleteEntryData("calruleitementry");
            model.beginInit();
            TableValueSetter valueSetter = new TableValueSetter(new String[0]);
            valueSetter.addField("formula", new Object[0]);
            valueSetter.addField("taxitem", new Object[0]);

            for (DynamicObject formulaDy : allFormulaDys) {
                // taxitem comes from the formula's resultitemid; an empty value gives null rather
                // than 0.
                Long resultItemVal = HRStringUtils.isNotEmpty(formulaDy.getString("resultitemid")) ? formulaDy.getLong("resultitemid") : null;
                valueSetter.addRow(new Object[]{formulaDy.getLong("id"), resultItemVal});
            }

            model.batchCreateNewEntryRow("calruleitementry", valueSetter);
            model.endInit();
            view.updateView("calruleitementry");
            // The summary dialog opens only when at least one formula was listed as failing.
            if (!CollectionUtils.isEmpty(unPassFormulaDys) || !CollectionUtils.isEmpty(unPassEntryFormulaDys)) {
                this.showComfirmResult(formulaDys, unPassFormulaDys, unPassEntryFormulaDys);
            }
        }

    }

    /**
     * Builds the summary: total = failures + formulaDys.size(), success = formulaDys.size().
     * Example: three loaded and one failing give "4 added, 3 succeeded, 1 failed".
     */
    private void showComfirmResult(List<DynamicObject> formulaDys, List<DynamicObject> unPassFormulaDys, List<DynamicObject> unPassEntryFormulaDys) {
        int failNum = unPassFormulaDys.size() + unPassEntryFormulaDys.size();
        int successNum = formulaDys.size();
        String tip = MessageFormat.format(ResManager.loadKDString("共添加{0}个公式，{1}个添加成功，{2}个添加失败。", "CalRuleEdit_7", "sit-sitbs-formplugin", new Object[0]), failNum + successNum, successNum, failNum);
        StringBuilder tipBuilder = new StringBuilder();
        Map<String, String> taxItemInfo;
        String number;
        String taxItemName;
        if (!CollectionUtils.isEmpty(unPassFormulaDys)) {
            // Tax item names are looked up by the resultitemid string; an id with no match gives
            // null in the message text.
            taxItemInfo = this.getTaxInfo(unPassFormulaDys);

            for (DynamicObject unPassFormulaDy : unPassFormulaDys) {
                number = unPassFormulaDy.getString("number");
                taxItemName = taxItemInfo.get(unPassFormulaDy.getString("resultitemid"));
                tipBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}:个税项目({1})有多个对应的公式，无法添加。", "CalRuleEdit_8", "sit-sitbs-formplugin", new Object[0]), number, taxItemName));
                tipBuilder.append("\r\n");
            }
        }

        if (!CollectionUtils.isEmpty(unPassEntryFormulaDys)) {
            taxItemInfo = this.getTaxInfo(unPassEntryFormulaDys);

            for (DynamicObject unPassEntryFormulaDy : unPassEntryFormulaDys) {
                number = unPassEntryFormulaDy.getString("number");
                taxItemName = taxItemInfo.get(unPassEntryFormulaDy.getString("resultitemid"));
                tipBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}:个税项目({1})已在分录中存在公式，无法添加。", "CalRuleEdit_11", "sit-sitbs-formplugin", new Object[0]), number, taxItemName));
                tipBuilder.append("\r\n");
            }
        }

        // The per-formula lines go in the detail area of an OK-only dialog with no callback.
        this.getView().showConfirm(tip, tipBuilder.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
    }

    /**
     * Exactly one selected row is needed; the reorder page gets the current row count as "max",
     * and its result returns through "callbackmovesync" to setMove.
     */
    private void openMovePage() {
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState("calruleitementry").getSelectedRows();
        if (rowIndexs != null && rowIndexs.length != 0) {
            if (rowIndexs.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "CalRuleEdit_3", "sit-sitbs-formplugin", new Object[0]));
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("sitbs_calorderadjustment");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObjectCollection dyEntryEntity = this.getModel().getEntryEntity("calruleitementry");
                int entryEntitysize = dyEntryEntity.size();
                showParameter.setCustomParam("max", String.valueOf(entryEntitysize));
                CloseCallBack closeCallBack = new CloseCallBack(this, "callbackmovesync");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "CalRuleEdit_2", "sit-sitbs-formplugin", new Object[0]));
        }
    }

    /**
     * A click while a date change is pending only removes the flag, if it holds the YES code, and
     * opens nothing; the next click works normally.
     */
    private void openFormulaF7() {
        if (YesOrNoEnum.YES.getCode().equals(this.getPageCache().get("changingBsed"))) {
            this.getPageCache().remove("changingBsed");
        } else {
            if (this.isTaxCategoryEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择个税种类。", "CalRuleEdit_4", "sit-sitbs-formplugin", new Object[0]));
            } else {
                if (this.isBsedEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择生效日期。", "CalRuleEdit_5", "sit-sitbs-formplugin", new Object[0]));
                } else {
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    DynamicObject taxCategory = dataEntity.getDynamicObject("taxcategory");
                    Date calRuleBsed = dataEntity.getDate("bsed");
                    DynamicObject country = dataEntity.getDynamicObject("country");
                    // The rule's tax category and country give the allowed tax items, and their
                    // ids (as strings) limit formulas by resultitemid; the country must be set
                    // here, as it is dereferenced.
                    DynamicObject[] taxitems = CalRuleHelper.getTaxItemsByTaxCategoryIdAndCountry(taxCategory.getLong("id"), country.getLong("id"));
                    Set<String> taxItemsIds = Arrays.stream(taxitems).map((dy) -> {
                        return dy.getString("id");
                    }).collect(Collectors.toSet());
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setBillFormId("sitbs_taxcalformula");
                    listShowParameter.setFormId("hbp_hislistf7");
                    OpenStyle style = new OpenStyle();
                    StyleCss cssValue = new StyleCss();
                    cssValue.setWidth("900px");
                    cssValue.setHeight("600px");
                    style.setInlineStyleCss(cssValue);
                    style.setShowType(ShowType.Modal);
                    listShowParameter.setOpenStyle(style);
                    listShowParameter.setShowTitle(false);
                    listShowParameter.setHasRight(true);
                    listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    listShowParameter.setLookUp(true);
                    listShowParameter.setMultiSelect(true);
                    listShowParameter.setCustomParam("isShowUsed", Boolean.TRUE);
                    // Formulas must be enabled, have status C, belong to the same category, match
                    // an allowed tax item and have firstbsed on or before the rule's bsed.
                    List<QFilter> qFilters = this.packageCommonQFilters();
                    qFilters.add(new QFilter("taxcategory.id", "=", taxCategory.getLong("id")));
                    qFilters.add(new QFilter("resultitemid", "in", taxItemsIds));
                    qFilters.add(new QFilter("firstbsed", "<=", calRuleBsed));
                    List<QFilter> formulaQFilter = CalRuleHelper.getFormulaQFilter(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntity().getLong("createorg.id"));
                    // With no permission filter returned, an always-false filter keeps the list
                    // empty rather than unrestricted.
                    if (CollectionUtils.isEmpty(formulaQFilter)) {
                        qFilters.add(new QFilter("1", "!=", 1));
                    } else {
                        qFilters.addAll(formulaQFilter);
                    }

                    listShowParameter.getListFilterParameter().setQFilters(qFilters);
                    listShowParameter.setCloseCallBack(new CloseCallBack(this, "addFormula"));
                    listShowParameter.setCustomParam("selData", Boolean.TRUE);
                    this.getView().showForm(listShowParameter);
                }
            }
        }
    }

    /**
     * Returns a new mutable list on each call, because callers add their own filters to it.
     */
    private List<QFilter> packageCommonQFilters() {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        return qFilters;
    }

    /**
     * Returns true when the category is missing.
     */
    private boolean isTaxCategoryEmpty() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject taxCategory = dataEntity.getDynamicObject("taxcategory");
        return ObjectUtils.isEmpty(taxCategory);
    }

    /**
     * Returns true when the effective date is missing.
     */
    private boolean isBsedEmpty() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date bsed = dataEntity.getDate("bsed");
        return ObjectUtils.isEmpty(bsed);
    }

    /**
     * Runs on every bind: an empty permission set or one that contains 1000001 gives the default
     * country type, country and currency; any other set clears all three and shows an error. The
     * three fields are locked either way.
     */
    private void setCountryAndCurrency() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(appId, "sitbs_calrule", "47150e89000000ac");
        if (!CollectionUtils.isEmpty(countryIds) && !countryIds.contains(1000001L)) {
            this.getModel().setValue("countrytype", null);
            this.getModel().setValue("country", null);
            this.getModel().setValue("currency", null);
            this.getView().showErrorNotification(ResManager.loadKDString("无当前国家/地区业务数据权限，请联系管理员。", "TaxAppItemEdit_0", "sit-sitbs-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("countrytype", "1");
            this.getModel().setValue("country", "1000001");
            this.getModel().setValue("currency", "1");
        }

        this.getView().setEnable(Boolean.FALSE, new String[]{"countrytype"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"country"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
    }

    /**
     * Country type "1" requires a country before the picker opens; "0" limits categories to type
     * "0", and "1" limits them to the chosen country.
     */
    private void showTaxCategoryF7(BeforeF7SelectEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String countryType = model.getDataEntity().getString("countrytype");
        DynamicObject country = model.getDataEntity().getDynamicObject("country");
        if (null == country && "1".equals(countryType)) {
            evt.setCancel(true);
            view.showErrorNotification(ResManager.loadKDString("请先选择指定国家/地区。", "CalRuleEdit_6", "sit-sitbs-formplugin", new Object[0]));
        } else {
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and(new QFilter("status", "=", "C"));
            if ("0".equals(countryType)) {
                qFilter.and(new QFilter("countrytype", "=", "0"));
            }

            if (null != country && "1".equals(countryType)) {
                Long countryId = country.getLong("id");
                qFilter.and(new QFilter("country", "=", countryId));
            }

            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(qFilter);
            // The selection returns through the "taxCategory" close callback instead of the
            // default F7 fill.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "taxCategory"));
            // The same filter goes on the tree as on the list, so the tree shows no nodes the list
            // would hide.
            TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(qFilter);
            treeFilterParameter.setQFilters(qFilters);
        }
    }

    /**
     * Moves the first selected row to a 1-based target, clamped to [1, size] and made 0-based.
     * Moving up shifts the rows between target and the selected row down one; moving down shifts
     * the rows after it, up to the target, up one. Example: 5 rows, selected 3, target 2 gives
     * index 1 and moves rows [1,2] down, so the selected row ends at 1.
     */
    public void setMove(Map<String, Object> returnData) {
        Object rowNumberObj = returnData.get("rownumber");
        String clickStatus = (String)returnData.get("clickStatus");
        if (HRStringUtils.equals(clickStatus, "ok") && rowNumberObj != null) {
            int rowNumber = Integer.parseInt(rowNumberObj.toString());
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            // Selection is read again at close time; rowIndexs[0] assumes a row is still selected.
            int[] rowIndexs = proxy.getEntryState("calruleitementry").getSelectedRows();
            DynamicObjectCollection dyEntryEntity = this.getModel().getEntryEntity("calruleitementry");
            int entryEntitysize = dyEntryEntity.size();
            if (rowNumber > entryEntitysize) {
                rowNumber = entryEntitysize;
            } else if (rowNumber < 1) {
                rowNumber = 1;
            }

            List<Integer> moveList = new ArrayList<>(entryEntitysize);
            --rowNumber;
            int[] moveArray;
            int index;
            if (rowIndexs[0] == rowNumber) {
                return;
            }

            if (rowIndexs[0] > rowNumber) {
                for(index = rowNumber; index <= rowIndexs[0] - 1; ++index) {
                    moveList.add(index);
                }

                moveArray = new int[moveList.size()];

                for(index = 0; index < moveList.size(); ++index) {
                    moveArray[index] = moveList.get(index);
                }

                this.getModel().moveEntryRowsDown("calruleitementry", moveArray);
                // A full grid redraw follows when the moved row was the last one.
                if (rowIndexs[0] == entryEntitysize - 1) {
                    this.getView().updateView("calruleitementry");
                }
            } else if (rowIndexs[0] < rowNumber) {
                for(index = rowIndexs[0] + 1; index <= rowNumber; ++index) {
                    moveList.add(index);
                }

                moveArray = new int[moveList.size()];

                for(index = 0; index < moveList.size(); ++index) {
                    moveArray[index] = moveList.get(index);
                }

                this.getModel().moveEntryRowsUp("calruleitementry", moveArray);
                // A full grid redraw follows when the moved row was the first one.
                if (rowIndexs[0] == 0) {
                    this.getView().updateView("calruleitementry");
                }
            }

        }
    }

    /**
     * Asks before a date change clears the formulas; showConfirm returns at once, so the cache
     * writes below are done before the user answers.
     */
    private void comfirmChangeBsed(PropertyChangedArgs ex) {
        ChangeData[] changeSet = ex.getChangeSet();
        Date oldBsed = (Date)changeSet[0].getOldValue();
        int count = this.getModel().getEntryRowCount("calruleitementry");
        if (count != 0) {
            String msg = ResManager.loadKDString("生效日期变更会导致已选个税计算公式被清空，确定要继续吗？", "CalRuleEdit_10", "sit-sitbs-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("changeBsed", this));
            // The previous date is stored as JSON only when it was set, and confirmCallBack reads
            // it back on cancel.
            if (!ObjectUtils.isEmpty(oldBsed)) {
                this.getView().getPageCache().remove("oldBsed");
                this.getView().getPageCache().put("oldBsed", SerializationUtils.toJsonString(oldBsed));
            }

            // "1" marks a pending date change; beforeDoOperation and openFormulaF7 each consume it
            // once.
            this.getView().getPageCache().put("changingBsed", "1");
        }
    }

    /**
     * Locks the tax category when status is "C", or when a category is set, datastatus is "-3" and
     * the record is not the current version.
     */
    private void setTaxCategory() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("status");
        DynamicObject taxcategory = dataEntity.getDynamicObject("taxcategory");
        String dataStatus = dataEntity.getString("datastatus");
        String isCurrentVersion = dataEntity.getString("iscurrentversion");
        if ("C".equals(status)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"taxcategory"});
        } else if (!ObjectUtils.isEmpty(taxcategory) && "-3".equals(dataStatus) && !YesOrNoEnum.isYes(isCurrentVersion)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"taxcategory"});
        }

    }

    /**
     * When opened from one of the four version pages for a record with boid > 0, country type,
     * country, currency, tax category and create org are copied from the current version and
     * locked.
     */
    private void setFieldIfInsertHisVersion() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String hisPage = (String)customParams.get("hisPage");
        Long boid = this.getModel().getDataEntity(true).getLong("boid");
        if (boid > 0L && (HRStringUtils.equals(HisPageEnum.VERSION_LIST_PAGE.getPage(), hisPage) || HRStringUtils.equals(HisPageEnum.REVISE_VERSION_PAGE.getPage(), hisPage) || HRStringUtils.equals(HisPageEnum.VERSION_PAGE.getPage(), hisPage) || HRStringUtils.equals(HisPageEnum.COPY_VERSION_PAGE.getPage(), hisPage))) {
            DynamicObject currentVersionDy = CalRuleHelper.getCurrentVersionDy(boid);
            if (!ObjectUtils.isEmpty(currentVersionDy)) {
                this.getModel().setValue("countrytype", currentVersionDy.getString("countrytype"));
                this.getModel().setValue("country", currentVersionDy.getDynamicObject("country"));
                this.getModel().setValue("currency", currentVersionDy.getDynamicObject("currency"));
                this.getModel().setValue("taxcategory", currentVersionDy.getDynamicObject("taxcategory"));
                this.getModel().setValue("createorg", currentVersionDy.getDynamicObject("createorg"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"countrytype"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"country"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"taxcategory"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
            }
        }

    }

    /**
     * Hides bar_disable only when the form is opened in view status from a parent form
     * "itc_taxtask".
     */
    private void setBtnInvisiable() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter)formShowParameter;
            BillOperationStatus billStatus = baseShowParameter.getBillStatus();
            IFormView parentView = this.getView().getParentView();
            if (Objects.nonNull(parentView) && "itc_taxtask".equals(parentView.getFormShowParameter().getFormId()) && BillOperationStatus.VIEW.equals(billStatus)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable"});
            }
        }

    }

    /**
     * seq is 1-based and the row index 0-based, so row seq-1 gets calindex = seq. Example: the row
     * at seq 3 is index 2 and gets calindex 3.
     */
    private void flushEntitySort() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("calruleitementry");

        for (DynamicObject entryDy : entryEntity) {
            int seq = entryDy.getInt("seq");
            this.getModel().setValue("calindex", seq, seq - 1);
        }

    }

    /**
     * Deletes and moves renumber seq, so calindex is re-synced after each.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs ex) {
        this.flushEntitySort();
    }

    public void afterMoveEntryUp(AfterMoveEntryEventArgs ex) {
        this.flushEntitySort();
    }

    public void afterMoveEntryDown(AfterMoveEntryEventArgs ex) {
        this.flushEntitySort();
    }

    /**
     * Maps tax item id (as a string) to name for the failure lines; empty resultitemid values are
     * skipped, duplicate ids keep the first name, and a null query result gives an empty map.
     */
    private Map<String, String> getTaxInfo(List<DynamicObject> unPassFormulaDys) {
        if (unPassFormulaDys == null) {
            return Collections.emptyMap();
        } else {
            Set<Long> taxItemIds = unPassFormulaDys.stream().filter((unPassFormulaDy) -> {
                return !HRObjectUtils.isEmpty(unPassFormulaDy.getString("resultitemid"));
            }).map((unPassFormulaDy) -> {
                return unPassFormulaDy.getLong("resultitemid");
            }).collect(Collectors.toSet());
            DynamicObject[] taxItemDyObjs = HRBaseServiceHelper.create("sitbs_taxitem").queryOriginalArray("id,name", (new QFilter("id", "in", taxItemIds)).toArray());
            if (taxItemDyObjs == null) {
                taxItemDyObjs = new DynamicObject[0];
            }

            return Arrays.stream(taxItemDyObjs).collect(Collectors.toMap((taxItemDyObj) -> {
                return taxItemDyObj.getString("id");
            }, (taxItemDyObj) -> {
                return taxItemDyObj.getString("name");
            }, (oldVal, newVal) -> {
                return oldVal;
            }));
        }
    }
}
