/*
 * Drives a child form whose single entry grid, entryentity, gets its columns at runtime from
 * social insurance standard data held in a cache keyed by the parent page id. The insurance type
 * comes from a custom show parameter. During setup the same column list is rebuilt from the cache
 * three times: for the control metadata, for the properties of the cloned entity type, and for the
 * grid control, so all three agree on field keys. Rows are then filled from the cached per-row
 * results, and each grid row's id is the key of its cached result. Cell edits, added lines and
 * deleted lines are written back to that cached object, and the cache is stored again.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.business.dynamic.ContainerFactory;
import kd.sit.sitbp.business.dynamic.DynamicEntry;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainerBaseHelper;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimValDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardInsurDimDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardItemValDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardResultDTO;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * 社保标准-明细-动态列模板：动态明细录入插件
 */
public final class SInsuranceStandardDimEntryFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(SInsuranceStandardDimEntryFormPlugin.class);

    /**
     * Registers entryentity as a custom control and builds the grid. On failure the error is
     * logged, the parent's loading indicator is hidden and the error is rethrown as a
     * KDBizException carrying the message. The other event handlers follow the same logging and
     * wrapping pattern.
     */
    @Override
    public void initialize() {
        try{
            long start = System.currentTimeMillis();

            super.initialize();
            // Marks entryentity as a custom control; its column metadata and grid control are then
            // supplied by loadCustomControlMetas and onGetControl in this class.
            this.getView().addCustomControls(new String[]{"entryentity"});
            // Builds the grid from the cached dynamic columns and turns off adding rows by drag,
            // matching the page-cache flag set next.
            initEntryGrid();

            // 设置拖动分录行,不自动新增行
            getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow","false");

            LOGGER.info("SInsuranceStandardDimEntryPlugin.initialize: end, cost: {}", System.currentTimeMillis() - start);
        }catch (Exception e){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.initialize: ",e);
            hideParentLoadingView();
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metaArgs) {
        try{
            super.loadCustomControlMetas(metaArgs);
            long start = System.currentTimeMillis();

            FormShowParameter formShow = (FormShowParameter)metaArgs.getSource();
            EntryAp dynamicEntryAp = initEntryAp(formShow);
            if(dynamicEntryAp == null){
                return;
            }
            Map<String, Object> mapEntry = new HashMap<>(16);
            mapEntry.put("id", "entryentity");
            mapEntry.put("columns", dynamicEntryAp.createControl().get("columns"));
            metaArgs.getItems().add(mapEntry);

            LOGGER.info("SInsuranceStandardDimEntryPlugin.loadCustomControlMetas: end, cost: {}", System.currentTimeMillis() - start);
        }catch (Exception e){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.loadCustomControlMetas: ",e);
            hideParentLoadingView();
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 调整实体类型
     * @param args 参数
     */
    public void getEntityType(GetEntityTypeEventArgs args) {
        try{
            long start = System.currentTimeMillis();

            // Only a clone of the original type gets the dynamic properties, so the original
            // entity type object is left unchanged. Registration must yield the same field keys
            // that the grid columns and initData use.
            MainEntityType oldMainType = args.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType)oldMainType.clone();
            } catch (CloneNotSupportedException e) {
                // clone declares a checked exception, which is wrapped here as a business
                // exception.
                throw new KDBizException(e,new ErrorCode("",e.toString()));
            }
            // Dynamic fields are added only to the entryentity sub-entity of the clone.
            EntityType entityType = newMainType.getAllEntities().get("entryentity");
            registerDynamicProps(entityType);
            args.setNewEntityType(newMainType);

            LOGGER.info("SInsuranceStandardDimEntryPlugin.getEntityType: end, cost: {}", System.currentTimeMillis() - start);
        }catch (Exception e){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.getEntityType: ",e);
            hideParentLoadingView();
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 创建动态分录对应的控件
     * @param args args
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        try{
            long start = System.currentTimeMillis();

            // Only entryentity is replaced; if building the grid yields null, the control the
            // framework supplied is kept.
            String key = args.getKey();
            if(HRStringUtils.equals(key,"entryentity")){
                EntryGrid entryGrid = createEntryControl();
                if(entryGrid != null){
                    args.setControl(entryGrid);
                }
            }

            LOGGER.info("SInsuranceStandardDimEntryPlugin.onGetControl: end, cost: {}", System.currentTimeMillis() - start);
        }catch (Exception e){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.onGetControl: ",e);
            hideParentLoadingView();
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 页面初始化事件
     * @param eventObject 事件
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        try{
            long start = System.currentTimeMillis();

            // Populates entryentity from the cached results of the current insurance type; see
            // initData.
            initData();

            LOGGER.info("SInsuranceStandardDimEntryPlugin.afterCreateNewData: end, cost: {}", System.currentTimeMillis() - start);
        }catch (Exception e){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.afterCreateNewData: ",e);
            hideParentLoadingView();
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parent's loading indicator is hidden once data is bound, as on the error paths.
        hideParentLoadingView();
    }

    /**
     * 动态列值改变事件
     *  1、将值变化的明细明细数据保存到缓存中
     *  2、维度字段变化时更新缓存中对应行的维度值
     * @param args 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        try{
            long start = System.currentTimeMillis();

            super.propertyChanged(args);

            // Only the first change in the set is handled. The row index it carries selects the
            // grid row and, through that row's id, the cached result.
            String key = args.getProperty().getName();
            ChangeData[] changes = args.getChangeSet();
            ChangeData changeData = changes[0];

            Long insurTypeId = getInsurTypeId(getView().getFormShowParameter());
            if(insurTypeId == null){
                // 没有选择社保类别时无需更新
                return;
            }

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            DynamicObject entry = rows.get(rowIndex);
            if(entry == null){
                return;
            }
            // The row's id is the stdDimRsId key of its cached StandardResultDTO. initData and
            // afterDoOperation set it so that edits reach the right cached row.
            long currStdDimRsId = entry.getLong("id");

            StandardDimCollDTO standardDimCollDTO = getDetailStandardDimDTO();
            if(key != null) {
                // Field keys are classified by substring. A key containing "rt" is a round-type
                // column, one containing "it" is an insurance-item column, and anything else is a
                // dimension column. The round-type test wins when both match.
                boolean isRoundType = key.contains("rt");
                boolean isInsuranceItem = key.contains("it");
                if (isRoundType || isInsuranceItem) {
                    StandardInsurDimDTO standardInsurDimDTO = standardDimCollDTO.getStandardInsurDimDTOMap().get(insurTypeId);
                    if (standardInsurDimDTO != null) {
                        // 更新保险项|进位类别
                        if (isRoundType) {
                            // 进位类别
                            // 更新缓存中所有的进位类别字段
                            Set<Long> stdDimRsIdSet = standardInsurDimDTO.getStdDimRsIdAndResultMap().keySet();
                            // 更新缓存
                            stdDimRsIdSet.forEach((stdDimRsId)->{
                                // Every cached row of the insurance type receives the same
                                // round-type value, so the column acts as one setting shared by
                                // all rows.
                                standardDimCollDTO.createServiceInstance().updateStdDimRsVal(insurTypeId,stdDimRsId, key,newValue);
                            });
                            // 更新界面
                            this.getModel().beginInit();
                            // 设置界面值
                            for (DynamicObject row : rows) {
                                // Rows are set directly between beginInit and endInit so these
                                // bulk writes are not handled as further field changes; the whole
                                // grid is refreshed afterwards.
                                row.set(key, newValue);
                            }
                            this.getModel().endInit();
                            this.getView().updateView("entryentity");
                        } else {
                            // 保险项
                            String insuranceItemIdStr = key.substring("it".length());
                            // The id after the two-character prefix names the insurance item: for
                            // key it1001 this is 1001. A non-numeric remainder fails the parse and
                            // is rethrown as a business exception.
                            Long insuranceItemId;
                            try{
                                insuranceItemId = Long.parseLong(insuranceItemIdStr);
                            }catch (Exception e){
                                throw new KDBizException(e,new ErrorCode("", e.toString()));
                            }
                            // Looks up this row's cached result and its item. When either is
                            // missing, no range check runs and the value is simply written through
                            // below.
                            StandardResultDTO standardResultDTO = standardInsurDimDTO.getStdDimRsIdAndResultMap().get(currStdDimRsId);
                            StandardItemValDTO standardItemValDTO;
                            if(standardResultDTO != null && ((standardItemValDTO = standardResultDTO.getStandardItemValDTOSMap().get(insuranceItemId)) != null)){
                                // Each list holds the upper limit at index 0 and the lower limit
                                // at index 1, the order checkPayBaseTopAndBottomVal relies on.
                                List<Long> payBaseOfEmployeePropIds = Lists.newArrayList(
                                        InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getId(),
                                        InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getId()
                                );
                                List<Long> payBaseOfCompanyPropIds = Lists.newArrayList(
                                        InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getId(),
                                        InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getId()
                                );
                                // The new value is applied to the cached item before the check, so
                                // the comparison sees the edited limit against the row's other
                                // limit.
                                standardItemValDTO.updateVal(newValue);
                                // 个人缴费基数: 缴费基数上限必须要大于下限, 否则回滚并提示错误
                                if(checkPayBaseTopAndBottomVal(standardResultDTO,standardItemValDTO.getInsurPropId(),payBaseOfEmployeePropIds,SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_EMPLOYEE_MUST_GREATER_THAN_DOWN)){
                                    // On a violation the grid cell is restored and the cached
                                    // value is set back to the old value. The handler then returns
                                    // without the final cache store.
                                    rollbackVal(key, changeData, rowIndex);
                                    standardDimCollDTO.createServiceInstance().updateStdDimRsVal(insurTypeId,currStdDimRsId, key,changeData.getOldValue());
                                    return;
                                }
                                // 单位缴费基数: 缴费基数上限必须要大于下限, 否则回滚并提示错误
                                if(checkPayBaseTopAndBottomVal(standardResultDTO,standardItemValDTO.getInsurPropId(),payBaseOfCompanyPropIds,SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_COMPANY_MUST_GREATER_THAN_DOWN)){
                                    rollbackVal(key, changeData, rowIndex);
                                    standardDimCollDTO.createServiceInstance().updateStdDimRsVal(insurTypeId,currStdDimRsId, key,changeData.getOldValue());
                                    return;
                                }
                            }
                            // Accepted item edits are written to the cached row by stdDimRsId and
                            // field key.
                            standardDimCollDTO.createServiceInstance().updateStdDimRsVal(insurTypeId,currStdDimRsId, key,newValue);
                        }
                    }
                } else {
                    // 维度字段
                    standardDimCollDTO.createServiceInstance().updateStdDimRsVal(insurTypeId,currStdDimRsId, key,newValue);
                }
            }
            // Stores the changed collection back under the parent page id. This is reached for
            // every change except rolled-back ones and those made with no insurance type set.
            updateStandardDimCollDTOCache(standardDimCollDTO);

            LOGGER.info("SInsuranceStandardDimEntryPlugin.propertyChanged: end, cost: {}", System.currentTimeMillis() - start);
        }catch (Exception e){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.propertyChanged: ",e);
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 基础资料F7选择前设置过滤条件
     * @param beforeF7SelectEvent beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        try{
            long start = System.currentTimeMillis();

            // Applies only to basedata fields with a base entity id. createEntryControl registers
            // this plugin as the listener on each basedata column of the grid.
            final IDataEntityProperty property = beforeF7SelectEvent.getProperty();
            if(property instanceof BasedataProp){
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                if(baseEntityId != null) {
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // 非多选
                    formShowParameter.setMultiSelect(false);
                    // 设置查询条件
                    String createOrgStr = getView().getFormShowParameter().getCustomParam("createorg.id");
                    // createorg.id is optional; when present it must be numeric, otherwise
                    // parseLong fails and the error is rethrown.
                    Long createOrgId = null;
                    if(createOrgStr != null){
                        createOrgId = Long.parseLong(createOrgStr);
                    }
                    // 查询一次数据中心的过滤条件
                    QFilter baseDataFilter = SocInsuranceStandardService.createInstance().getBaseDataFilter(baseEntityId);
                    // When the service gives no general filter for the entity, an
                    // organization-scoped filter built with createOrgId, possibly null, is tried.
                    // If both are null, the list is left unfiltered.
                    if(baseDataFilter == null){
                        baseDataFilter = SocInsuranceStandardService.createInstance().getBaseDataQFilterWithOrg(baseEntityId, createOrgId);
                    }
                    if(baseDataFilter != null) {
                        beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
                    }
                }
            }

            LOGGER.info("SInsuranceStandardDimEntryPlugin.beforeF7Select: end, cost: {}", System.currentTimeMillis() - start);
        }catch (Exception e){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.beforeF7Select: ",e);
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 操作之前的事件
     * @param args args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try{
            long start = System.currentTimeMillis();

            super.beforeDoOperation(args);

            String operateKey = ((FormOperate) args.getSource()).getOperateKey();
            // Deleting lines is always cancelled as an operation and done here by hand, so the
            // cache and the grid change together. With no selection or no insurance type, nothing
            // is deleted.
            if(HRStringUtils.equals(operateKey,"delline")){
                // 阻断删除分录
                args.setCancel(true);
                EntryGrid grid = this.getControl("entryentity");
                int[] selectRows = grid.getSelectRows();
                Long insurTypeId = getInsurTypeId(getView().getFormShowParameter());
                if(selectRows != null && selectRows.length > 0 && insurTypeId != null){
                    // The cached collection is fetched once, and each removed row's result is
                    // dropped from it by stdDimRsId.
                    StandardDimCollDTO standardDimCollDTO = getDetailStandardDimDTO(getView().getFormShowParameter(),false);
                    List<Integer> lastSelectRows = new ArrayList<>(selectRows.length);
                    for (int selectRow : selectRows) {
                        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                        // Selected indexes at or beyond the current row count are skipped and left
                        // out of the rows deleted below. For example, selections 0, 2 and 5 on a
                        // three-row grid remove rows 0 and 2 only.
                        if(selectRow < entryEntity.size()){
                            lastSelectRows.add(selectRow);
                            long stdDimRsId = entryEntity.get(selectRow).getLong("id");
                            standardDimCollDTO.createServiceInstance().removeStandardItemValDTOBy(insurTypeId, stdDimRsId);
                        }
                    }
                    selectRows = lastSelectRows.stream().mapToInt(Integer::intValue).toArray();
                    // Rows are deleted inside beginInit/endInit, then the cache is stored and the
                    // grid refreshed.
                    getModel().beginInit();
                    getModel().deleteEntryRows("entryentity",selectRows);
                    getModel().endInit();
                    updateStandardDimCollDTOCache(standardDimCollDTO);
                    this.getView().updateView("entryentity");
                }
            }

            LOGGER.info("SInsuranceStandardDimEntryPlugin.beforeDoOperation: end, cost: {}", System.currentTimeMillis() - start);
        }catch (Exception e){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.beforeDoOperation: ",e);
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 操作之后的事件
     * @param args args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try{
            super.afterDoOperation(args);

            long start = System.currentTimeMillis();
            String operateKey = args.getOperateKey();
            // 新增行
            if(HRStringUtils.equals(operateKey,"addline")){
                // A new line is added only when the operation result is absent or successful and
                // the insurance type has a cached entry.
                OperationResult operationResult = args.getOperationResult();
                StandardDimCollDTO standardDimCollDTO = getDetailStandardDimDTO(getView().getFormShowParameter(), false);
                Long insurTypeId = getInsurTypeId(getView().getFormShowParameter());
                StandardInsurDimDTO standardInsurDimDTO = standardDimCollDTO.getStandardInsurDimDTOMap().get(insurTypeId);
                if((operationResult == null || operationResult.isSuccess()) && standardInsurDimDTO != null){
                    AbstractFormDataModel model = (AbstractFormDataModel)getModel();
                    // 禁止分录调用事件, 减轻负担
                    model.beginInit();
                    int rowIndex = model.createNewEntryRow("entryentity");
                    DynamicObject rowDataEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
                    // A fresh global id becomes both the row id and the cache key, which links
                    // later edits in propertyChanged to this cached result.
                    long stdDimRsId = DB.genGlobalLongId();
                    rowDataEntity.set("id", stdDimRsId);
                    model.endInit();
                    // 缓存中增加一行数据
                    StandardResultDTO currLineStandardResultDTO = standardInsurDimDTO.getDyColumnStdDimInfo().clone();
                    currLineStandardResultDTO.initVal();
                    currLineStandardResultDTO.setStdDimRsId(stdDimRsId);
                    standardInsurDimDTO.getStdDimRsIdAndResultMap().put(stdDimRsId,currLineStandardResultDTO);
                    updateStandardDimCollDTOCache(standardDimCollDTO);
                    // 更新视图
                    this.getView().updateView("entryentity",rowIndex);
                }
            }

            LOGGER.info("SInsuranceStandardDimEntryPlugin.afterDoOperation: end, cost: {}", System.currentTimeMillis() - start);
        }catch (Exception e){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.afterDoOperation: ",e);
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 社保类别参数中获取保险类别Id
     * @param formShow formShow
     * @return 保险类别Id
     */
    private Long getInsurTypeId(FormShowParameter formShow){
        // The parameter key is the parent page id followed by insurtype.id. Returns null when
        // there are no parameters or the key is absent; a non-numeric value makes parseLong throw.
        Map<String, Object> customParams = formShow.getCustomParams();
        if(customParams != null && !customParams.isEmpty()){
            String insurTypeIdStr = (String)customParams.get(formShow.getParentPageId()+"insurtype.id");
            if(insurTypeIdStr != null){
                return Long.parseLong(insurTypeIdStr);
            }
        }
        return null;
    }

    /**
     * 生成动态分录表对象
     * @param formShow 打开社保标准子界面参数
     * @return 动态分录表对象
     */
    private EntryAp initEntryAp(FormShowParameter formShow){
        // Builds a fresh EntryAp named entryentity and adds one control per container. Each setup
        // event calls this again, and each call reads the cache.
        List<EntryParamContainer> entryParamContainers = getEntryParamContainers(formShow);
        EntryAp entryAp = EntryParamContainerBaseHelper.createEntryAp("entryentity");
        EntryParamContainerBaseHelper.createControlAp(entryAp, entryParamContainers);
        return entryAp;
    }

    /**
     * 创建明细表动态列容器集合
     * @param formShow 打开社保标准子界面参数
     * @return entryParamContainerList
     */
    private List<EntryParamContainer> getEntryParamContainers(FormShowParameter formShow){
        Long insurTypeId = getInsurTypeId(formShow);
        // Reads the insurance type's dynamic column template from the cached collection. Without
        // an insurance type or template, an empty list is returned and the grid gets no dynamic
        // columns.
        StandardResultDTO dyColumnStdDimInfo = getDetailStandardDimDTO(formShow, true).createServiceInstance().getStandardDyColumnBy(insurTypeId);
        if(insurTypeId == null || dyColumnStdDimInfo == null){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.getEntryParamContainers: insurTypeId is {}, and dyColumnStdDimInfo is {}", insurTypeId, dyColumnStdDimInfo == null);
            return new ArrayList<>(0);
        }
        List<DynamicEntry> dynamicEntryDTOs = getDynamicEntries(dyColumnStdDimInfo);
        // The runtime metadata of sitbs_sinsurstandardent is read once and shared by every
        // container built in the loop.
        EntityMetadata entityMetadata = getEntityMetadata();

        List<EntryParamContainer> entryParamContainers = new ArrayList<>(10);
        for (DynamicEntry dynamicEntry : dynamicEntryDTOs) {
            // 动态明细展示所有的列数据
            // A new Features object is made for each column, each one copyable and exportable.
            entryParamContainers.add(ContainerFactory.createInstance(entityMetadata, getFeatures(), dynamicEntry).createEntryParamContainer());
        }
        return entryParamContainers;
    }

    /**
     * 创建动态列属性DTO
     * @param standardResultDTO 保险类别社保统筹（同等于表头）对应的勾选维度信息及社保计算项信息
     * @return 动态列属性DTO
     */
    private List<DynamicEntry> getDynamicEntries(StandardResultDTO standardResultDTO){
        // Column order follows map iteration: all dimension columns first, then insurance items
        // and round types in the item map's order.
        List<DynamicEntry> dynamicEntryDTOs = new ArrayList<>(10);

        // 维度字段
        Map<Long, StandardDimValDTO> standardDimValDTOMap = standardResultDTO.getStandardDimValDTOMap();
        for(StandardDimValDTO standardDimValDTO: standardDimValDTOMap.values()){
            createDimDynamicEntry(dynamicEntryDTOs, standardDimValDTO);
        }

        // 进位类别
        List<ComboItem> roundTypeComboItems = SocInsuranceStandardService.getComboItems("sitbs_stddimrs", "roundtype");

        // 保险项
        Map<Long, StandardItemValDTO> standardItemValDTOSMap = standardResultDTO.getStandardItemValDTOSMap();
        // The round-type options, read once from the roundtype field of sitbs_stddimrs, are shared
        // by every round-type column.
        for(StandardItemValDTO standardItemValDTO : standardItemValDTOSMap.values()){
            createItemDynamicEntry(dynamicEntryDTOs, standardItemValDTO, roundTypeComboItems);
        }

        return dynamicEntryDTOs;
    }


    /**
     * 创建维度字段的动态entry
     * @param dynamicEntryDTOs 动态列字段
     * @param standardDimValDTO 显示的维度信息
     */
    private void createDimDynamicEntry(List<DynamicEntry> dynamicEntryDTOs, StandardDimValDTO standardDimValDTO){
        long stdDimId = standardDimValDTO.getStdDimId();
        String name = standardDimValDTO.getStdDimName();
        String srcFieldEntity = standardDimValDTO.getStdDimSrcFieldEntity();
        String fieldType = standardDimValDTO.getStdDimFieldType();
        String srcField = standardDimValDTO.getStdDimSrcField();
        // A dimension missing its name, source entity or field type produces no column. Its values
        // are then skipped in initData because its field key is never registered.
        if(SITStringUtils.isEmpty(name) || SITStringUtils.isEmpty(srcFieldEntity) || SITStringUtils.isEmpty(fieldType)){
            return ;
        }
        Integer width = getWidth(name, standardDimValDTO.getWidth());
        // Basedata dimensions become mandatory F7 fields that show the name property. Other
        // dimensions become mandatory combos whose options come from the source entity field. Both
        // are locked in the view, submit and audit states.
        if (standardDimValDTO.isBasedata()) {
            DynamicEntry dynamicEntry = DynamicEntry.BaseDataBuilder.createInstance().setDisplayProp("name")
                    .setViewDetail(standardDimValDTO.getNeedViewBaseDataDetail()).setOpenFuzzyQuery(standardDimValDTO.getNeedFuzzQuery())
                    .setDisplayStyle(standardDimValDTO.getDisplayStyle())
                    .setBaseEntityId(srcFieldEntity).setMustInput(true).setTextAlign("center").setKey(standardDimValDTO.getFieldKey())
                    .setName(name).setWidth(String.valueOf(width)).setLock("view,submit,audit").build();
            dynamicEntryDTOs.add(dynamicEntry);
        } else {
            List<ComboItem> items = SocInsuranceStandardService.getComboItems(srcFieldEntity, srcField);
            DynamicEntry comboDynamicEntry = DynamicEntry.ComboBuilder.createInstance().setItems(items)
                    .setMustInput(true).setKey(standardDimValDTO.getFieldKey())
                    .setName(name).setWidth(String.valueOf(width))
                    .setTextAlign("center").setLock("view,submit,audit").build();
            dynamicEntryDTOs.add(comboDynamicEntry);
        }
    }

    /**
     * 创建保险项的动态entry
     * @param dynamicEntryDTOs 动态列字段
     * @param standardItemValDTO 显示的保险项信息
     * @param roundTypeComboItems 进位类别数据
     */
    private void createItemDynamicEntry(List<DynamicEntry> dynamicEntryDTOs, StandardItemValDTO standardItemValDTO, List<ComboItem> roundTypeComboItems){
        // checkIsItemVal separates value items, shown as decimal columns, from round-type items,
        // shown as a combo inside a header group.
        if (standardItemValDTO.checkIsItemVal()) {
            // 保险项(缴费比例按百分比显示, 范围为0-100)
            DynamicEntry.DecimalBuilder builder = DynamicEntry.DecimalBuilder.createInstance();
            DynamicEntry decimalDynamicEntry;
            if(InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId().equals(standardItemValDTO.getInsurPropId())
                    || InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId().equals(standardItemValDTO.getInsurPropId())){
                // 单位缴费比例&&个人缴费比例
                String dataScope = "[0,100]";
                // The appended (%) also sends the width calculation down its bracket branch.
                String name = standardItemValDTO.getInsurPropName() + "(%)";
                Integer width = getWidth(name,200);
                // Proportion columns use two fewer decimals than the item scale, never below 0,
                // and a precision of the scale plus 3. Scale 4 gives scale 2 and precision 7;
                // scale 1 gives scale 0 and precision 4.
                int currScale = Math.max(standardItemValDTO.getScale()-2, 0);
                int precision = standardItemValDTO.getScale() + 3;
                decimalDynamicEntry = builder.setDataScope(dataScope).setPrecision(precision).setScale(currScale)
                        .setMustInput(true).setKey(standardItemValDTO.obtainFieldKey())
                        .setName(name).setTextAlign("center")
                        .setLock("view,submit,audit").setWidth(String.valueOf(width)).build();
            }else{
                // Other items keep their own data range and scale, with a precision of the scale
                // plus 13; for example, scale 2 gives precision 15.
                int precision = standardItemValDTO.getScale() + 13;
                Integer width = getWidth(standardItemValDTO.getInsurPropName(),200);
                decimalDynamicEntry = builder.setDataScope(standardItemValDTO.getDataScope())
                        .setPrecision(precision).setScale(standardItemValDTO.getScale())
                        .setMustInput(true).setKey(standardItemValDTO.obtainFieldKey())
                        .setName(standardItemValDTO.getInsurPropName())
                        .setLock("view,submit,audit").setTextAlign("center").setWidth(String.valueOf(width)).build();
            }
            dynamicEntryDTOs.add(decimalDynamicEntry);
        } else {
            // 进位类别
            DynamicEntry comboDynamicEntry = DynamicEntry.ComboBuilder.createInstance().setItems(roundTypeComboItems)
                    .setMustInput(true).setKey(standardItemValDTO.obtainFieldKey())
                    .setName(SocInsuranceErrInfoEnum.DYNAMIC_ROUND_TYPE.getErrInfo())
                    .setTextAlign("center").setLock("view,submit,audit").build();
            // The group takes the insurance property id as its key and the property name as its
            // header. Its only child is the round-type combo, labelled by DYNAMIC_ROUND_TYPE.
            DynamicEntry groupDynamicEntry = DynamicEntry.GroupBuilder.createInstance()
                    .addItems(comboDynamicEntry).setGroupContainer(true)
                    .setKey(String.valueOf(standardItemValDTO.getInsurPropId()))
                    .setName(standardItemValDTO.getInsurPropName()).setTextAlign("center")
                    .setLock("view,submit,audit").build();
            dynamicEntryDTOs.add(groupDynamicEntry);
        }
    }

    /**
     * 获取字段的宽度
     * @param name 字段名称
     * @param defaultWidth 名称为空时使用的宽度
     * @return 宽度: 单位 px
     */
    private Integer getWidth(String name, Integer defaultWidth){
        // Widths are in pixels and depend on name length. Names containing an ASCII bracket get
        // 180 up to 9 characters, otherwise 24 per character; other names get 160 up to 6
        // characters, otherwise 26 per character. A 12-character bracketed name gives 288, and an
        // 8-character plain name gives 208. Only an empty name uses defaultWidth, or 200 when that
        // is null.
        int width = 200;
        if(!HRStringUtils.isEmpty(name)){
            if(name.contains("(")){
                width = name.length() <= 9 ? 180 : name.length() * 24;
            }else{
                width = name.length() <= 6 ? 160 : name.length() * 26;
            }
        }else{
            if(defaultWidth != null){
                width = defaultWidth;
            }
        }
        return width;
    }

    /**
     * 获取明细表格的控制属性
     * @return 明细表格的控制属性
     */
    private Features getFeatures(){
        // Starts from the helper's initial features built with false and turns on copy and export.
        Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
        copyAndExport.setCopyable(true);
        copyAndExport.setExportable(true);
        return copyAndExport;
    }

    /**
     * 从元数据中读取社保标准分录实体的运行时元数据
     * @return 表信息
     */
    private EntityMetadata getEntityMetadata(){
        // Looks up the entity id by number and reads its runtime metadata on every call.
        return (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("sitbs_sinsurstandardent", MetaCategory.Entity), MetaCategory.Entity);
    }

    /**
     * Fetches the cached StandardDimCollDTO stored under the parent page id of the passed show
     * parameter, the same key updateStandardDimCollDTOCache writes to.
     */
    private StandardDimCollDTO getDetailStandardDimDTO(FormShowParameter formShow, boolean notAllowValue){
        return SocInsuranceStandardService.getStandardDimCollDTOFromCache(formShow.getParentPageId());
    }

    /**
     * 获取当前保险类别所有的明细数据
     * @return 当前保险类别所有的明细数据
     */
    private StandardDimCollDTO getDetailStandardDimDTO(){
        // Same lookup, using the view's own show parameter.
        return SocInsuranceStandardService.getStandardDimCollDTOFromCache(getView().getFormShowParameter().getParentPageId());
    }

    /**
     * 明细内容初始化
     */
    private void initEntryGrid(){
        // Builds the grid and hands it to the helper to update the view's entryentity. Drag
        // auto-add is turned off only when the grid and its row-data config exist.
        EntryGrid grid = createEntryControl();
        EntryParamContainerBaseHelper.updateEntryGrid(this.getView(), grid, "entryentity");
        if(grid != null && grid.getSetRowDataConfig() != null){
            // 不允许拖动自动增行
            grid.getSetRowDataConfig().setAddRowDisabled(true);
        }
    }

    /**
     * 构建动态字段内容
     * @return 动态明细表格
     */
    private EntryGrid createEntryControl(){
        // Returns null only when initEntryAp gives null; onGetControl then keeps the control it
        // was given.
        EntryAp entryAp = initEntryAp(getView().getFormShowParameter());
        if (entryAp == null){
            LOGGER.error("SInsuranceStandardDimEntryPlugin.createEntryControl: entryAp is null");
            return null;
        }

        EntryGrid grid = new EntryGrid();
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");
        // 不分页
        grid.setSplitPage(false);
        // Items are cleared before the built controls are added, so the grid holds only the
        // dynamic columns.
        grid.getItems().clear();
        // The runtime controls of the built EntryAp become the grid's items. Each basedata edit
        // gets this plugin as its F7 listener so beforeF7Select can filter its list.
        List<Control> controls = ((Container) entryAp.buildRuntimeControl()).getItems();
        if (controls != null) {
            for (Control control : controls) {
                if(control instanceof BasedataEdit) {
                    BasedataEdit basedataEdit = (BasedataEdit)control;
                    basedataEdit.addBeforeF7SelectListener(this);
                }
            }
            grid.getItems().addAll(controls);
        }
        // 重做序号，--很重要
        getView().createControlIndex(Lists.newArrayList(grid));
        grid.endInit();
        return grid;
    }

    /**
     * 注册动态属性
     * @param entityType 表类型
     */
    private void registerDynamicProps(EntityType entityType) {
        // Rebuilds the containers from the same cached template used for the grid and registers
        // their properties on the given entity type, so each dynamic field key exists in the data
        // model.
        FormShowParameter formShow = getView().getFormShowParameter();
        List<EntryParamContainer> entryParamContainers = getEntryParamContainers(formShow);
        EntryParamContainerBaseHelper.registProp(entryParamContainers, entityType);
    }

    /**
     * 获取当前保险类型对应的社保标准每行的数据
     * @return 当前保险类型对应的社保标准每行的数据
     */
    private Map<Long, StandardResultDTO> getStdDimRsIdAndResultMap(){
        // Returns the per-row results of the current insurance type, keyed by stdDimRsId. When the
        // type has no cached entry, a new StandardInsurDimDTO supplies the map, and that object is
        // not put into the cache.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long insurTypeId = getInsurTypeId(formShowParameter);
        return this.getDetailStandardDimDTO(formShowParameter,false).getStandardInsurDimDTOMap().getOrDefault(insurTypeId,new StandardInsurDimDTO()).getStdDimRsIdAndResultMap();
    }

    /**
     * 更新标准添加详情部分的缓存数据
     * @param standardDimCollDTO 标准数据
     */
    private void updateStandardDimCollDTOCache(StandardDimCollDTO standardDimCollDTO){
        // 更新缓存
        SocInsuranceStandardService.updateStandardDimCollDTOCache(getView().getFormShowParameter().getParentPageId(), standardDimCollDTO);
    }

    /**
     * Adds one grid row per cached result, in map iteration order, and sets its id to the
     * stdDimRsId so later edits and deletes find the cached row.
     */
    private void initData(){
        long start = System.currentTimeMillis();
        Map<Long, StandardResultDTO> stdDimRsIdAndResultMap = getStdDimRsIdAndResultMap();
        LOGGER.info("SInsuranceStandardDimEntryPlugin.initData: end, getStdDimRsIdAndResultMap cost: {}", System.currentTimeMillis() - start);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");

        // Basedata objects for all rows are loaded up front, with one query per entity instead of
        // one per cell.
        Table<String, Object, DynamicObject> entityIdAndValueTable = getEntityIdAndValueTableTable(stdDimRsIdAndResultMap);
        for (StandardResultDTO standardResultDTO : stdDimRsIdAndResultMap.values()) {
            DynamicObject entryEntity = rows.addNew();
            // stdDimRsId
            entryEntity.set("id", standardResultDTO.getStdDimRsId());
            // 维度字段
            Map<Long, StandardDimValDTO> standardDimValDTOMap = standardResultDTO.getStandardDimValDTOMap();
            for (StandardDimValDTO standardDimValDTO : standardDimValDTOMap.values()) {
                Object val = null;
                // Basedata dimensions take the loaded object found by source entity and basedata
                // id; other dimensions take their combo value.
                if(standardDimValDTO.isBasedata()){
                    val = entityIdAndValueTable.get(standardDimValDTO.getStdDimSrcFieldEntity(), standardDimValDTO.getBaseDataId());
                }else{
                    val = standardDimValDTO.getComboVal();
                }
                String fieldKey = standardDimValDTO.getFieldKey();
                // A value is set only when its field key was registered on the entity type and the
                // value is not null; otherwise the cell stays empty.
                if(rows.getDynamicObjectType().getProperties().containsKey(fieldKey) && val != null){
                    entryEntity.set(fieldKey, val);
                }
            }

            // 保险项
            Map<Long, StandardItemValDTO> standardItemValDTOSMap = standardResultDTO.getStandardItemValDTOSMap();
            for (StandardItemValDTO standardItemValDTO : standardItemValDTOSMap.values()) {
                // Item values and round types follow the same rule, keyed by obtainFieldKey.
                Object val = standardItemValDTO.obtainVal();
                String fieldKey = standardItemValDTO.obtainFieldKey();
                if(rows.getDynamicObjectType().getProperties().containsKey(fieldKey) && val != null){
                    entryEntity.set(fieldKey, val);
                }
            }
        }
    }

    /**
     * 获取所有对应的基础资料ID对应的数据库数据, 避免不断获取
     * @param stdDimRsIdAndResultMap stdDimRsIdAndResultMap
     * @return entityId-baseDataID:对应的基础资料BO数据
     */
    private Table<String/* entityId */, Object /* basedataId */, DynamicObject/* basedata-obj */> getEntityIdAndValueTableTable(Map<Long, StandardResultDTO> stdDimRsIdAndResultMap){
        // The table's rows are keyed by source entity and its columns by basedata id, read as a
        // Long from each loaded object.
        HashBasedTable table = HashBasedTable.create();
        Map<String, Set<Object>> entityIdMap = new HashMap<>(16);
        // 从类别社保维度模板中, 获取基础资料类型的维度字段
        for (StandardResultDTO standardResultDTO : stdDimRsIdAndResultMap.values()) {
            Map<Long, StandardDimValDTO> standardDimValDTOMap = standardResultDTO.getStandardDimValDTOMap();
            for (StandardDimValDTO standardDimValDTO : standardDimValDTOMap.values()) {
                // Basedata ids are grouped per source entity in sets, so an id repeated across
                // rows is queried once.
                if(standardDimValDTO.isBasedata() && standardDimValDTO.getStdDimSrcFieldEntity() != null){
                    entityIdMap.computeIfAbsent(standardDimValDTO.getStdDimSrcFieldEntity(), (k)-> new HashSet<>()).add(standardDimValDTO.getBaseDataId());
                }
            }
        }
        // 按实体批量查询对应的基础资料（减轻DB负担）
        Map<String, Long> costTimeMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Set<Object>> entity : entityIdMap.entrySet()) {
            long start = System.currentTimeMillis();
            try{
                // Each entity is queried once with an id-in filter, selecting id, name and number.
                // A failed query stops loading and is rethrown.
                DynamicObject[] entityData = HRBaseServiceHelper.create(entity.getKey()).query("id,name,number", new QFilter("id", "in", entity.getValue()).toArray());
                if(entityData != null){
                    for (DynamicObject entityDatum : entityData) {
                        table.put(entity.getKey(), entityDatum.getLong("id"), entityDatum);
                    }
                }
            }catch (Exception ex){
                LOGGER.error("SInsuranceStandardDimEntryPlugin.getEntityIdAndValueTableTable: ",ex);
                throw new KDBizException(ex,new ErrorCode("", ex.getMessage()));
            }
            // Per-entity query times are collected in entity order and logged together.
            costTimeMap.put(entity.getKey(), System.currentTimeMillis()-start);
        }
        LOGGER.info("SInsuranceStandardDimEntryPlugin.getEntityIdAndValueTableTable: {}", costTimeMap);
        return table;
    }

    /**
     * Puts the old value back into the cell inside beginInit/endInit, like the other programmatic
     * writes, and refreshes only that cell.
     */
    private void rollbackVal(String key, ChangeData changeData, int rowIndex){
        this.getModel().beginInit();
        this.getModel().setValue(key, changeData.getOldValue(), rowIndex);
        this.getModel().endInit();
        this.getView().updateView(key, rowIndex);
    }

    /**
     * Returns true and shows the given error when the changed property belongs to the pair and the
     * row's upper limit is below its lower limit; equal limits pass. Both items must be present,
     * non-empty and non-null, otherwise nothing is checked. With an upper limit of 5000 and a
     * lower limit of 8000, compareTo is negative and the edit is rejected.
     */
    private boolean checkPayBaseTopAndBottomVal(StandardResultDTO standardResultDTO, Long insurPropId, List<Long> payBasePropIds, SocInsuranceErrInfoEnum socInsuranceErrInfoEnum){
        if(payBasePropIds.contains(insurPropId)){
            // This row's items are indexed by property id, keeping the first when two share an id.
            Map<Long, StandardItemValDTO> payBaseIdAndItemValMap = standardResultDTO.getStandardItemValDTOSMap().values().stream().filter(Objects::nonNull).filter(currStandardItemValDTO -> {
                return payBasePropIds.contains(currStandardItemValDTO.getInsurPropId());
            }).collect(Collectors.toMap(StandardItemValDTO::getInsurPropId, currStandardItemValDTO -> currStandardItemValDTO, (oldVal, newVal) -> oldVal));
            if(payBaseIdAndItemValMap.keySet().containsAll(payBasePropIds) && payBasePropIds.size() == 2){
                StandardItemValDTO topItemVal = payBaseIdAndItemValMap.get(payBasePropIds.get(0)), bottomItemVal = payBaseIdAndItemValMap.get(payBasePropIds.get(1));
                boolean isInvalid = topItemVal != null && bottomItemVal != null && !topItemVal.getItemValEmpty() && !bottomItemVal.getItemValEmpty() && topItemVal .getItemVal() != null && bottomItemVal.getItemVal() != null && topItemVal .getItemVal().compareTo(bottomItemVal.getItemVal()) < 0;
                if(isInvalid){
                    this.getView().showErrorNotification(socInsuranceErrInfoEnum.getErrInfo());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hides the loading indicator of the parent view when there is one. A failure here is logged
     * and rethrown, so on the error paths that call it, this exception is thrown in place of the
     * original one.
     */
    private void hideParentLoadingView(){
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            try {
                parentView.hideLoading();
            }catch (Exception ex){
                LOGGER.error("SInsuranceStandardDimEntryPlugin.hideParentLoadingView: ",ex);
                throw new KDBizException(ex,new ErrorCode("", ex.getMessage()));
            }
        }
    }
}
