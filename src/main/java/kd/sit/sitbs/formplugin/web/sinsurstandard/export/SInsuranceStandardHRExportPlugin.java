/*
 * Customises the HR export of social insurance standards so each dimension result becomes its own
 * row, with dynamic columns for dimension values and item values. beforeShowConfirmMessage puts
 * the list page id into base64 ext params. beforeCreateHeaderColumn reads that id back to find the
 * selected standards and adds one Excel column per standard dimension. afterQueryData replaces
 * each standard's entries with one entry per dimension result id. beforeWriteData reads those ids
 * back from the stdentryentity_id cells and fills the dynamic cells from
 * getStdDimRsIdAndExcelFieldAndVal.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard.export;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.business.socinsurance.standard.helper.SocInsuranceStandardHelper;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * 社保费基准表的导出自定义处理
 */
public class SInsuranceStandardHRExportPlugin implements HRExportPlugin {
    /** log */
    private static final Log log = LogFactory.getLog(SInsuranceStandardHRExportPlugin.class);
    /**
     * The page id is stored under parent_page_id, the exact key beforeCreateHeaderColumn looks up
     * to reach the list view and its selected rows.
     */
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // 获取返回列表页面的唯一标识
        String pageId = args.getPageId();
        Map<String, String > extParamMap = new HashMap<>(2);
        extParamMap.put("parent_page_id", pageId);
        String extParams = SerializationUtils.serializeToBase64(extParamMap);
        args.setExtParams(extParams);
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // Turns on serial mode for this export context.
        args.setSerialModel(Boolean.TRUE);
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        long startTime = System.currentTimeMillis();
        log.info("SInsuranceStandardHRExportPlugin.beforeShowConfirmMessage: progress start.");
        // 获取导出得社保标准表Id信息
        List<Object> stdPkIds = new ArrayList<>(10);
        // Without ext params stdPkIds stays empty, and the header is then built from every
        // current-version standard.
        if(HRStringUtils.isNotEmpty(args.getExtParams())){
            try {
                Map<String, String> extParamMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(args.getExtParams());
                if(extParamMap != null && extParamMap.get("parent_page_id") != null){
                    // The stored page id is resolved to the list view in the current session,
                    // without running its plugins, so its selected primary keys can be read.
                    IListView stdListView = (IListView) SessionManager.getCurrent().getViewNoPlugin(extParamMap.get("parent_page_id"));
                    if(stdListView != null){
                        ListSelectedRowCollection selectedRows = stdListView.getSelectedRows();
                        if(selectedRows != null && selectedRows.getPrimaryKeyValues() != null){
                            stdPkIds.addAll(Arrays.asList(selectedRows.getPrimaryKeyValues()));
                        }
                    }
                }
            }catch (Exception e){
                log.error("SInsuranceStandardHRExportPlugin.beforeShowConfirmMessage: error.", e);
                // Any failure while decoding the params or reading the selection is logged and
                // rethrown as a business exception carrying the original message.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        // 获取当前版本数据
        QFilter qFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        // The id filter is added only when rows were selected; otherwise all current versions are
        // loaded.
        if (!stdPkIds.isEmpty()) {
            qFilter.and("id", "in", stdPkIds);
        }
        // 加载当前版本的所有社保标准数据
        DynamicObject[] stdies = HRBaseServiceHelper.create("sitbs_sinsurstd").loadDynamicObjectArray(qFilter.toArray());
        // A null load result becomes an empty array, so the dimension collection below yields an
        // empty set.
        if (stdies == null) {
            stdies = new DynamicObject[0];
        }
        // 获取对应的标准维度
        Set<Long> stdDimIds = SInsurFileStdHelper.getStdInfoAndStdDimFromColl(Arrays.asList(stdies)).values().stream()
            .flatMap(stdDto -> stdDto.getStdInsurTypeResultInfoDTOS().stream())
            .flatMap(resultDto -> resultDto.getStdDimIds().stream())
            .collect(Collectors.toCollection(LinkedHashSet::new));
        SocInsuranceStandardService socInsuranceStandardService = SocInsuranceStandardService.createInstance();
        // The dimension ids were gathered into a LinkedHashSet across all standards and insurance
        // types, so each dimension is listed once and keeps its first-seen order.
        List<DynamicObject> columnDataSrcs = socInsuranceStandardService.getColumnDataSrc(false, stdDimIds);
        // With no column sources there are no dynamic columns to add, and the header is left as
        // the framework built it.
        if(columnDataSrcs.isEmpty()) return;
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        // Walks the header tree from the sitbs_sinsurstd node to its stdentryentity child; only
        // that child receives the dynamic columns.
        for(ExportHeaderWriterFormat headerWriterFormat : headerWriterFormats){
            if(!"sitbs_sinsurstd".equals(headerWriterFormat.getEnityName())){
                continue;
            }
            List<ExportHeaderWriterFormat> next = headerWriterFormat.getNext();
            if(next == null) continue;
            for(ExportHeaderWriterFormat stdEntryEntityHeader : next){
                if(!"stdentryentity".equals(stdEntryEntityHeader.getEnityName())){
                    continue;
                }
                // An entry header with no nested headers is skipped, so columns are added only
                // where sub-headers exist to be shifted.
                if(stdEntryEntityHeader.getNext() == null) continue;
                Map<String, Map<String, Object>> properties = stdEntryEntityHeader.getProperties();
                List<String> fields = stdEntryEntityHeader.getFields();
                int fieldCount = fields.size();
                // 创建社保标准维度对应得动态Excel列头
                socInsuranceStandardService.createExcelDynamicColumn(columnDataSrcs, fields, properties);
                int addedColumns = fields.size() - fieldCount;
                // Each header nested under the entry is moved right by the columns just added; for
                // example, with two added, a nested header starting at column 5 now starts at 7.
                stdEntryEntityHeader.getNext().forEach(exportHeaderWriterFormat -> exportHeaderWriterFormat.setStartColNumber(exportHeaderWriterFormat.getStartColNumber() + addedColumns));
            }
        }
        log.info("SInsuranceStandardHRExportPlugin.beforeCreateHeaderColumn: progress end and it cost {} millisecond"
            , System.currentTimeMillis() - startTime);
    }

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        long startTime = System.currentTimeMillis();
        log.info("SInsuranceStandardHRExportPlugin.afterQueryData: progress start.");
        // 获取查询到的所有列表数据
        List<DynamicObject> dataList = args.getDataList();
        // With no queried rows there is nothing to split.
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        // 获取所有的社保标准
        Set<Long> stdIds = dataList.stream().map(stdDy -> stdDy.getLong("id"))
            .collect(Collectors.toSet());
        // 查询全量的社保标准数据
        DynamicObject[] stdDies = HRBaseServiceHelper.create("sitbs_sinsurstd")
            .loadDynamicObjectArray(stdIds.toArray(new Long[0]));
        // Full standards are reloaded by id because the dimension result ids in mulstddimrs are
        // read from these loaded objects.
        if (stdDies == null) stdDies = new DynamicObject[0];
        // 缓存标准维度的值
        Table<Long, Long, List<Long>> stdDimRsIdsTable = HashBasedTable.create();
        // Builds a table keyed by standard id and insurance type id whose value is the list of
        // fbasedataid_id values from that entry's mulstddimrs.
        for(DynamicObject stdDy : stdDies){
            long stdId = stdDy.getLong("id");
            DynamicObjectCollection stdEntryEntity = stdDy.getDynamicObjectCollection("stdentryentity");
            for(DynamicObject stdEntity : stdEntryEntity){
                List<Long> stdDimRsIds = stdEntity.getDynamicObjectCollection("mulstddimrs").stream()
                    .map(mulDimRsDy -> mulDimRsDy.getLong("fbasedataid_id")).collect(Collectors.toList());
                long insurTypeId = stdEntity.getLong("insurtype.id");
                // If one standard has two entries with the same insurance type, the later entry's
                // list replaces the earlier one.
                stdDimRsIdsTable.put(stdId, insurTypeId, stdDimRsIds);
            }
        }
        // 根据投保类型(若存在投保类型配置多个标准维度的情况下)将对应的标准数据拆分开
        for(DynamicObject stdDy : dataList){
            // A LinkedHashMap keeps the original entry order; entries sharing an insurance type
            // collapse to the last one.
            Map<Long, DynamicObject> insurTypeInfoMap = new LinkedHashMap<>(16);
            DynamicObjectCollection stdEntryEntity = stdDy.getDynamicObjectCollection("stdentryentity");
            stdEntryEntity.forEach(stdEntity -> insurTypeInfoMap.put(stdEntity.getLong("insurtype.id"), stdEntity));
            // The entries are cleared and rebuilt below. The original entry objects stay reachable
            // through insurTypeInfoMap, which is how their insurance type is still read.
            stdEntryEntity.clear();
            for(Map.Entry<Long, DynamicObject> insurTypeInfoEntry : insurTypeInfoMap.entrySet()){
                Long insurTypeId = insurTypeInfoEntry.getKey();
                DynamicObject stdEntity = insurTypeInfoEntry.getValue();
                List<Long> stdDimRsIds = stdDimRsIdsTable.get(stdDy.getLong("id"), insurTypeId);
                // An insurance type with no dimension results produces no rows, so it drops out of
                // the export.
                if (stdDimRsIds == null || stdDimRsIds.isEmpty()) {
                    continue;
                }
                DynamicObject insurTypeDy = stdEntity.getDynamicObject("insurtype");
                for(Long stdDimRsId : stdDimRsIds){
                    // Each dimension result becomes a new entry whose id is that result's id. For
                    // example, results 101 and 102 give two rows for the same insurance type,
                    // later read back through stdentryentity_id.
                    DynamicObject newStdEntity = stdEntryEntity.addNew();
                    newStdEntity.set("id", stdDimRsId);
                    newStdEntity.set("insurtype", insurTypeDy);
                }
            }
        }
        log.info("SInsuranceStandardHRExportPlugin.afterQueryData: progress end and it cost {} millisecond"
            , System.currentTimeMillis() - startTime);
    }
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        long startTime = System.currentTimeMillis();
        log.info("SInsurAdjustDataHRExportPlugin.beforeWriteData: progress start.");
        // The interface default runs first, before any cell in the rows is touched.
        HRExportPlugin.super.beforeWriteData(args);
        // 获取对应的所有标准
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        if(tplDataRows == null || tplDataRows.isEmpty()) return;
        // Maps the zero-based data row position to the dimension result id found in that row.
        Map<Integer, Long> rowAndStdDimRsIdMap = new HashMap<>(tplDataRows.size());
        int index = 0;
        for(Map<Integer, Map<String, Object>> tplDataRow : tplDataRows){
            for(Map.Entry<Integer, Map<String, Object>> cellEntry : tplDataRow.entrySet()){
                // A cell counts only if it is the stdentryentity_id column and has a value; every
                // other cell is ignored in this pass.
                boolean isInvalid = cellEntry == null || cellEntry.getValue() == null ||
                    !"stdentryentity_id".equals(cellEntry.getValue().get("key"))|| cellEntry.getValue().get("val") == null;
                if(isInvalid) continue;
                // 获取社保标准分录中分录实体的ID 在本框架中其实就是sitbs_stddimrs的ID
                Long stdDimRsId = Long.valueOf((String) cellEntry.getValue().get("val"));
                // The id value is parsed from its string form. If a row held several such cells,
                // the last one would win.
                rowAndStdDimRsIdMap.put(index, stdDimRsId);
            }
            // 行号按数据行递增，保证与下方填充时的行号一致
            index++;
        }
        // 一次性获取需要动态填充的社保标准维度的数据
        Table<String, String, String> stdDimRsIdAndExcelFieldAndVal = this.getStdDimRsIdAndExcelFieldAndVal(rowAndStdDimRsIdMap.values());
        // 根据行号 -> 社保标准维度的标准的ID 将对应的数据动态填充到Excel中
        index = 0;
        for(Map<Integer, Map<String, Object>> tplDataRow : tplDataRows){
            // The index advances for every row, including rows without an id, so it matches the
            // positions recorded in the first loop.
            Long stdDimRsId = rowAndStdDimRsIdMap.get(index++);
            if(stdDimRsId == null) continue;
            // The result table uses string row keys, so the Long id is converted before lookup. An
            // unknown id gives an empty map and leaves the row unchanged.
            Map<String, String> excelFieldAndValMap = stdDimRsIdAndExcelFieldAndVal.rowMap()
                .getOrDefault(String.valueOf(stdDimRsId), Collections.emptyMap());
            for(Map.Entry<Integer, Map<String, Object>> cellEntry : tplDataRow.entrySet()){
                if(cellEntry == null || cellEntry.getValue() == null) continue;
                Map<String, Object> cell = cellEntry.getValue();
                Object key = cell.get("key");
                // A cell is filled when its key equals a dynamic dimension column key or an item
                // attribute number produced for this row.
                String excelVal = excelFieldAndValMap.get(key);
                if(excelVal != null) cell.put("val", excelVal);
                // The stdentryentity_id cell is blanked after use, so the internal dimension
                // result id is not written into the sheet.
                if("stdentryentity_id".equals(key)) cell.put("val", null);
            }
        }
        log.info("SInsuranceStandardHRExportPlugin.beforeWriteData: progress end and it cost {} millisecond"
            , System.currentTimeMillis() - startTime);
    }

    /**
     * 获取社保标准维度数据
     * @return 一个table,前两个key为社保标准维度分录实体得ID+及动态Excel列对应得key,Table combine的值为实际值
     */
    private Table<String, String, String> getStdDimRsIdAndExcelFieldAndVal(Collection<Long> allStdDimIds){
        // The result is keyed by dimension result id as a string and by Excel column key. The
        // value is the display text.
        Table<String, String, String> resultTable = HashBasedTable.create();
        // Loads every dimension result referenced by the rows in one call.
        DynamicObject[] stdDimRsDies = SocInsuranceStandardHelper.STD_DIM_RS_HELPER
            .loadDynamicObjectArray(allStdDimIds.toArray(new Long[0]));
        if(stdDimRsDies == null) stdDimRsDies = new DynamicObject[0];
        // 存放下拉值编号与下拉值名的关系
        Map<String, String> roundTypeDropDownValAndName = SocInsuranceStandardService
            .getDropDownValAndName("sitbs_stddimrs", "roundtype");
        // 存放社保标准维度此ID与导出对应列头对应的值，为处理数据方便加速起见，引入Guava 得Table
        HashBasedTable stdDimRsValTable = HashBasedTable.create();
        // 缓存社保标准维度ID对应的excel列头
        Map<Long, String> stdDimFieldAndId = new HashMap<>(16);
        // 存放下拉实体对应的下拉值结果
        HashBasedTable dropDownNameTable = HashBasedTable.create();
        // 存放基础资料实体对和基础资料对应分录实体ID
        Map<String, Set<Long>> srcEntityAndVal = new HashMap<>(16);
        // 存放社保标准维度ID与分录实体key的对应关系
        Map<Long, String> stdDimIdAndSrcEntity = new HashMap<>(16);
        // Insurance item settings keyed by item id supply the scale and rounding used for numeric
        // item values below.
        Map<Long, InsuredStandard> insuranceItemInfo = SInsuranceCommonService.getInsuranceItemInfo();
        // Caches dropdown value-to-name maps per dimension field id, so each enum field's options
        // are fetched once per call.
        Map<Long, Map<String, String>> dimFieldAndComboFieldMap = new HashMap<>(16);
        for(DynamicObject stdDimRsDy : stdDimRsDies){
            // The id is kept as a string so it matches the string row keys used by
            // beforeWriteData.
            String stdDimRsId = stdDimRsDy.getString("id");
            // 社保标准维度分录
            DynamicObjectCollection dimEntryEntity = stdDimRsDy.getDynamicObjectCollection("dimentryentity");
            for(DynamicObject dimEntity : dimEntryEntity){
                long stdDimId = dimEntity.getLong("sinsurstddim.id");
                // 获取社保标准维度所在的页面实体（往往就是导出实体的分录名）
                String srcFieldEntity = SITStringUtils.trim(dimEntity.getString("sinsurstddim.srcfieldentity"));
                // 社保标准维度字段类型
                String fieldType = SITStringUtils.trim(dimEntity.getString("sinsurstddim.fieldtype"));
                // 社保标准维度在诸如社保文件，社保信息汇总表对应的字段
                String srcField = SITStringUtils.trim(dimEntity.getString("sinsurstddim.sidimfield.number"));
                // 获取对应的列头 为 维度编码 + "_" 维度表脚本号
                String excelField = dimEntity.getString("sinsurstddim.number") + "_" + srcField;
                // The column key is built before the split below, so it uses the full field
                // number. For example, dimension 01 with field number a.gender gives 01_a.gender.
                stdDimFieldAndId.put(stdDimId, excelField);
                // Option names are kept per source field, so two combo fields of one entity that
                // share a value do not take each other's names.
                String nameTableKey = srcFieldEntity;
                // 如果为下拉实体
                if("enum".equals(fieldType)){
                    long dimFieldId = dimEntity.getLong("sinsurstddim.sidimfield.id");
                    nameTableKey = srcFieldEntity + "." + dimFieldId;
                    // An empty map also means the cache missed. A field whose options come back
                    // empty is therefore queried again on each occurrence.
                    Map<String, String> dropDownValAndName = dimFieldAndComboFieldMap.getOrDefault(dimFieldId, Collections.emptyMap());
                    if(dropDownValAndName.isEmpty()){
                        if(srcField != null){
                            // Only the last dotted segment is used as the combo field name; for
                            // example, a.b.gender becomes gender.
                            String[] split = srcField.split("\\.");
                            srcField = split[split.length - 1];
                        }
                        dropDownValAndName = SocInsuranceStandardService.getDropDownValAndName(srcFieldEntity, srcField);
                        dimFieldAndComboFieldMap.put(dimFieldId, dropDownValAndName);
                    }
                    // The value is read from the property named by the field type, here enum.
                    String dropVal = dimEntity.getString(fieldType);
                    String dropDownName = dropDownValAndName.get(dropVal);
                    // An enum value without a known display name is not recorded, so that
                    // dimension cell stays unfilled.
                    if(dropDownName != null && dropVal != null) {
                        // 放置到下拉实体对应的下拉结果表
                        dropDownNameTable.put(nameTableKey, dropVal, dropDownName);
                        // 放置到社保标准维度ID对应的值关系
                        stdDimRsValTable.put(stdDimRsId, stdDimId, dropVal);
                    }
                }
                // 如果为正常的基础资料
                else{
                    // For base data the id is read from the property named by the field type.
                    long baseDataId = dimEntity.getLong(fieldType);
                    // 缓存到对应的基础资料分录上
                    srcEntityAndVal.computeIfAbsent(srcFieldEntity, key -> new HashSet<>(16)).add(baseDataId);
                    // 放置到社保标准维度ID对应的值关系
                    stdDimRsValTable.put(stdDimRsId, stdDimId, baseDataId);
                }
                // The name table row is remembered per dimension so the summary loop can find it.
                stdDimIdAndSrcEntity.put(stdDimId, nameTableKey);
            }
            // 其实就是标准维度对应的规则项目 进行单位或类型的校准
            DynamicObjectCollection itemEntryEntity = stdDimRsDy.getDynamicObjectCollection("itementryentity");
            // Item values are written straight into resultTable, keyed by the attribute number
            // that matches their export column.
            for(DynamicObject itemEntity : itemEntryEntity){
                // 获取对应的社保维度项目的编码，用于进行比对使用
                String excelProp = itemEntity.getString("insuritem.insurancetypeattr.number");
                // 获取社保维度项目的属性ID
                Long propId = itemEntity.getLong("insuritem.insurancetypeattr.id");
                Long insuranceItemId = itemEntity.getLong("insuritem.id");
                String itemValType = itemEntity.getString("itemvaltype");
                // 投保或征收舍入类型
                if("roundtype".equals(itemValType)){
                    // The rounding type is shown by its dropdown name from the sitbs_stddimrs
                    // roundtype options, and left out when the name is unknown.
                    String roundTypeDropDownName = roundTypeDropDownValAndName.get(itemEntity.getString("roundtype"));
                    if(roundTypeDropDownName != null) {
                        resultTable.put(stdDimRsId, excelProp, roundTypeDropDownName);
                    }
                }
                // 社保标准维度项目
                else{
                    // 如果分录存在项目值类型对应的属性则取其值
                    if(itemEntity.getDynamicObjectType().getProperties().containsKey(itemValType)){
                        String insurItemVal = itemEntity.getString(itemValType);
                        InsuredStandard insuredStandard = insuranceItemInfo.get(insuranceItemId);
                        // This skips only the current item when it has no settings or no value.
                        if(insuredStandard == null || insurItemVal == null) continue;
                        // 按照其精度进行一次计算作为最后的值
                        int scale = insuredStandard.getScale();
                        // 如果属性为单位或个人缴纳比例则精度减2
                        if(InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId().equals(propId)
                            || InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId().equals(propId)){
                            // Proportion attributes use two fewer decimals, never below zero; for
                            // example, scale 4 becomes 2 and scale 1 becomes 0.
                            scale = Math.max(scale - 2, 0);
                        }
                        // The value is rounded to the scale using the item's rounding mode
                        // constant; for example, 12.345 at scale 2 under half-up gives 12.35.
                        BigDecimal lastVal = new BigDecimal(insurItemVal).setScale(scale, insuredStandard.getDataRound().intValue());
                        resultTable.put(stdDimRsId, excelProp, String.valueOf(lastVal));
                    }
                }
            }
        }
        // 进行基础资料数据的查询并进行结果存储
        for(Map.Entry<String, Set<Long>> srcEntity : srcEntityAndVal.entrySet()){
            // Each source entity is queried for id plus its configured select fields; for example,
            // fields name and number give id,name,number.
            List<String> selectFields = SocInsuranceStandardService.getSelectFields(srcEntity.getKey());
            String fields = "id";
            if(!selectFields.isEmpty()) fields = fields + "," + String.join(",", selectFields);
            Object queryResult = HRBaseServiceHelper.create(srcEntity.getKey())
                .queryOriginalCollection(fields, new QFilter("id", "in", srcEntity.getValue()).toArray());
            if(queryResult == null) queryResult= Collections.emptyList();
            // The original collection is treated as a list of DynamicObject rows.
            for(Object row : ((List) queryResult)){
                DynamicObject entityData = (DynamicObject) row;
                StringJoiner valName = new StringJoiner("&&");
                // Select field values are joined with &&; for example, name A and number B give
                // A&&B.
                selectFields.forEach(selectField -> valName.add(entityData.getString(selectField)));
                // A row whose joined text is empty, for example because there are no select
                // fields, is not recorded.
                if(valName.length() == 0) continue;
                // 放置到下拉实体对应的下拉结果表
                dropDownNameTable.put(srcEntity.getKey(), entityData.getLong("id"), valName.toString());
            }
        }
        // 进行社保标准维度信息汇总
        for(Object cellOj : stdDimRsValTable.cellSet()){
            Table.Cell<String, Long, Object> cell = (Table.Cell<String, Long, Object>) cellOj;
            String stdDimRsId = cell.getRowKey();
            Long stdDimId = cell.getColumnKey();
            Object value = cell.getValue();
            String stdDimFieldInExcel = stdDimFieldAndId.get(stdDimId);
            String srcEntityId = stdDimIdAndSrcEntity.get(stdDimId);
            // The value's own type, string for enums and Long for base data, decides which stored
            // name it matches.
            String excelVal = (String) dropDownNameTable.get(srcEntityId, value);
            // The cell is written only when the dimension's column key and a display name are both
            // known; otherwise it is left blank.
            boolean isValid = stdDimId != null && stdDimFieldInExcel != null && excelVal != null;
            if(isValid){
                resultTable.put(stdDimRsId, stdDimFieldInExcel, excelVal);
            }
        }
        return resultTable;
    }
}
