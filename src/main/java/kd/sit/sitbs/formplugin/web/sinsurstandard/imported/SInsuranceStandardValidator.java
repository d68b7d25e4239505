/*
 * Validates the rows of an imported social insurance standard sheet and turns the bills that pass
 * into StandardDimCollDTO results, keyed by standard number. validate stores the import log and
 * calls checkStdData. checkStdData drops bills that have no creating org, have a country other
 * than COUNTRY_ID_CHINA, or have entries without an insurance type, and groups the remaining bills
 * by creating org. checkImportBillDataForSameOrg then checks each entry against the configured
 * dimensions and items of its insurance type, with checkItemAndSetErrMsg checking item values and
 * round types. checkStdDimVal looks up base data dimension values in bulk, and any standard with
 * an unresolved value is removed. All errors reach the ImportLog through writeRowLog, which writes
 * nothing until a logger is set.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard.imported;

import static kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants.COUNTRY_ID_CHINA;
import static kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbs.business.socinsurance.dto.PayBaseAndRatioDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimValDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardInsurDimDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardItemValDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardResultDTO;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * An instance keeps the logger given to its latest validate call in a field, so every message of a
 * run goes to that call's log.
 */
public class SInsuranceStandardValidator {
    private static final Log log = LogFactory.getLog(SInsuranceStandardValidator.class);
    /**
     * Accepts 1 to 13 integer digits and an optional fraction of at least one digit. "12.5" and
     * "7" match; "-1", ".5" and "1e3" do not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d{1,13}(\\.\\d+)?$");

    /**
     * 导入日志
     */
    private ImportLog logger;
    /**
     * 标准列表视图
     */
    private IFormView stdListView;
    /**
     * 子应用编码
     */
    private String appNumber;

    public Map<String, StandardDimCollDTO> validate(List<ImportBillData> billDataList, ImportLog logger) {
        // The logger must be set before checking, because writeRowLog drops every message while it
        // is null.
        this.logger = logger;
        return checkStdData(billDataList);
    }

    public SInsuranceStandardValidator(String extParams) {
        // extParams is parsed as a JSON map. When it has parent_page_id, the parent list view is
        // taken from the current session without plugins, and its app id gives appNumber. If
        // either is missing, the field stays null.
        Map<String, Object> extParamMap = SerializationUtils.fromJsonString(extParams, Map.class);
        if (extParamMap != null && extParamMap.get("parent_page_id") != null) {
            stdListView = SessionManager.getCurrent().getViewNoPlugin((String) extParamMap.get("parent_page_id"));
            if (stdListView != null) {
                appNumber = AppHelper.getAppNumberById(stdListView.getFormShowParameter().getAppId());
            }
        }
    }

    /**
     * 对必填字段-保险类别 进行校验 （格式、非空）；
     */
    public Map<String, StandardDimCollDTO> checkStdData(List<ImportBillData> billDataList) {
        // Insurance type ids are collected from every entry scanned, including entries of bills
        // dropped later, so their configuration can be loaded in one call after the loop.
        Set<Long> insurTypeIds = new HashSet<>(16);
        // Insertion order keeps the org groups in the order in which each org's first bill
        // appears.
        Map<Long, List<ImportBillData>> billDataGroupByCreateOrg = new LinkedHashMap<>(16);
        for (ImportBillData billData : billDataList) {
            JSONObject entityData = SInsuranceStandardValidator.getEntityData(billData);

            // A bill with no creating org is dropped and nothing is logged.
            Long createOrgId = getBaseDataId(entityData, "createorg");
            if (createOrgId == null) {
                continue;
            }

            Long countryId = getBaseDataId(entityData, "country");
            // A missing country passes. Only a country set to something other than
            // COUNTRY_ID_CHINA is rejected, and the error covers the bill's whole row range.
            if (countryId != null && !countryId.equals(COUNTRY_ID_CHINA)) {
                loggerErrInfo(billData, SOC_INSURANCE_STD_COUNTRY_NOT_CHINA.getErrInfo());
                continue;
            }

            JSONArray stdEntryEntity = entityData.getJSONArray("stdentryentity");
            if (stdEntryEntity == null || stdEntryEntity.size() == 0) {
                continue;
            }

            boolean isInvalid = false;
            for (int i = 0; i < stdEntryEntity.size(); i++) {
                JSONObject stdDimRsJson = (JSONObject) stdEntryEntity.get(i);
                // An entry with no insurance type makes the whole bill be skipped after the loop,
                // with no log message. The type ids of the other entries are still collected.
                if (stdDimRsJson == null || getBaseDataId(stdDimRsJson, "insurtype") == null) {
                    isInvalid = true;
                    continue;
                }

                Long insurTypeId = getBaseDataId(stdDimRsJson, "insurtype");

                insurTypeIds.add(insurTypeId);
            }

            if (isInvalid) {
                continue;
            }

            // Only bills whose entries all carry an insurance type reach the per-org checks.
            billDataGroupByCreateOrg.computeIfAbsent(createOrgId, key -> new ArrayList<>(10)).add(billData);
        }

        // 标准维度定义
        SocInsuranceStandardService socInsuranceStandardService = SocInsuranceStandardService.createInstance();
        // Dimension definitions are keyed by their number and their sidimfield number joined with
        // "_", and each key is later used as a path into every entry row. On duplicate keys the
        // first definition wins. The LinkedHashMap keeps query order, which decides which
        // dimensions count toward the limit of five per row.
        List<DynamicObject> stdDimDys = socInsuranceStandardService.getStdDimDys(true);
        Map<String, DynamicObject> stdDimInfo = stdDimDys.stream()
                .collect(Collectors.toMap(stdDimDy -> stdDimDy.getString("number") + "_" + stdDimDy.getString("sidimfield.number"),
                        stdDimDy -> stdDimDy, (oldVal, newVal) -> oldVal, LinkedHashMap::new));

        // 保险类别配置
        StandardDimCollDTO standardDimCollDTO = new StandardDimCollDTO();
        // Fills standardDimCollDTO with the configured dimensions and items of each collected
        // insurance type. The per-org check treats a type missing here as not configured.
        SocInsuranceStandardService.updateCfgInfoOfStandardDimCollDTO(insurTypeIds, standardDimCollDTO);

        log.info("SInsuranceStandardValidator.checkStdData: standardDimCollDTO is {}, stdDimInfo.key() is {}.",
                standardDimCollDTO.toString(), stdDimInfo.keySet().toString());

        // 取值规则
        Map<String, String> roundTypeComBoItem = SocInsuranceStandardService
                .getDropDownNameAndVal("sitbs_stddimrs", "roundtype");

        // Results of all org groups are merged into this map. Because keys are standard numbers, a
        // number found under two orgs keeps the later group's result.
        Map<String, StandardDimCollDTO> stdMap = new LinkedHashMap<>(64);
        for (Map.Entry<Long, List<ImportBillData>> billDataGroupByCreateOrgEntry : billDataGroupByCreateOrg.entrySet()) {
            Long createOrgId = billDataGroupByCreateOrgEntry.getKey();
            List<ImportBillData> orgBillDataList = billDataGroupByCreateOrgEntry.getValue();
            if (orgBillDataList == null || orgBillDataList.isEmpty()) {
                continue;
            }

            // Each org group is checked on its own so base data lookups can be bound to that org.
            // roundTypeComBoItem maps the text found in the sheet to the stored round type value
            // of the roundtype field of sitbs_stddimrs.
            Map<String, StandardDimCollDTO> currStdMap = checkImportBillDataForSameOrg(orgBillDataList, createOrgId,
                    stdDimInfo, standardDimCollDTO, roundTypeComBoItem);
            stdMap.putAll(currStdMap);
        }

        log.info("SInsuranceStandardValidator.checkStdData: begin to save data.");

        return stdMap;
    }

    private Map<String, StandardDimCollDTO> checkImportBillDataForSameOrg(List<ImportBillData> billDataList,
                                                                          Long createOrgId,
                                                                          Map<String, DynamicObject> stdDimInfo,
                                                                          StandardDimCollDTO standardDimCollDTOInStdCfg,
                                                                          Map<String, String> roundTypeComBoItem) {
        // An empty group yields an empty immutable map.
        if (billDataList == null || billDataList.isEmpty()) {
            return Collections.emptyMap();
        }
        // 缓存同一组织的枚举字段信息
        Map<Long, Map<String, String>> srcEntityAndComboFieldMap = new HashMap<>(16);
        // Holds base data dimension texts from valid bills only. Each key is the cloned DTO that
        // also sits on the result, so when an id is resolved later the result is updated in place.
        Map<StandardDimValDTO, String> stdDimAndValMap = new HashMap<>(16);
        // 维度对应的行
        Map<StandardDimValDTO, Integer> stdDimAndRowMap = new LinkedHashMap<>(16);
        Map<String, StandardDimCollDTO> stdMap = new LinkedHashMap<>(billDataList.size());
        for (ImportBillData billData : billDataList) {
            JSONObject entityData = SInsuranceStandardValidator.getEntityData(billData);
            // The first pass kept only bills whose entries all have an insurance type, so every
            // entry here has one.
            JSONArray stdEntryEntity = entityData.getJSONArray("stdentryentity");
            if (stdEntryEntity == null || stdEntryEntity.size() == 0) {
                continue;
            }
            String stdNumber = entityData.getString("number");
            // 保险类别->标准显示维度值->行
            HashBasedTable dimValRowTable = HashBasedTable.create();
            // 保险类别->标准
            Map<Long, Map<StandardResultDTO, Integer>> insurTypeAndFirstResultMap = new LinkedHashMap<>(16);
            // 用于保存同一保险类别中，保险项目与取值规则的关系
            Map<Long, String> insuranceItemAndRoundTypeMap = new HashMap<>(16);
            // isInvalid covers the whole bill: one failing entry keeps every entry of the bill out
            // of the result.
            boolean isInvalid = false;
            // 维度值
            Map<StandardDimValDTO, String> currStdDimMap = new HashMap<>(16);
            // 返回结果
            StandardDimCollDTO resultStandardDimCollDTO = new StandardDimCollDTO();
            // The duplicate-dimension table, the first result per insurance type and the round
            // type per item are all created per bill, so these checks never compare rows of
            // different bills.
            for (int i = 0; i < stdEntryEntity.size(); i++) {
                JSONObject stdDimRsJson = (JSONObject) stdEntryEntity.get(i);
                if (stdDimRsJson == null) {
                    isInvalid = true;
                    continue;
                }

                // $excelIndex gives the sheet row used in every message for this entry. Without it
                // the entry is marked invalid and no message is written.
                Integer row = stdDimRsJson.getInteger("$excelIndex");
                if (row == null) {
                    isInvalid = true;
                    continue;
                }
                Long insurTypeId = getBaseDataId(stdDimRsJson, "insurtype");

                // 标准配置-保险类别定义
                StandardInsurDimDTO standardInsurDimDTOInStdCfg = standardDimCollDTOInStdCfg.getStandardInsurDimDTOMap()
                        .get(insurTypeId);

                // An insurance type with no configuration, or a configuration with no items, makes
                // the entry invalid.
                if (standardInsurDimDTOInStdCfg == null ||
                        standardInsurDimDTOInStdCfg.getCfgStdDimInfo().getStandardItemValDTOSMap().isEmpty()) {
                    isInvalid = true;
                    writeRowLog(billData.getSheetName(), row, row, STD_IMPORT_AUDIT_AND_ENABLED_CFG_NOT_EXISTS.getErrInfo());
                    continue;
                }

                // 新建标准结果，并按配置补充标准显示维度值。
                StandardResultDTO cfgStdDimInfo = standardInsurDimDTOInStdCfg.getCfgStdDimInfo();
                StandardResultDTO standardResultDTO = new StandardResultDTO();
                // A new global id keys this result in the insurance type's StdDimRsIdAndResultMap,
                // so two entries never overwrite each other there.
                standardResultDTO.setStdDimRsId(DB.genGlobalLongId());

                // Dimensions are read only when the configuration defines some. Otherwise the
                // result has none, and the one-standard rule after the loop applies.
                if (!cfgStdDimInfo.getStandardDimValDTOMap().isEmpty()) {
                    StringJoiner dimFieldSj = new StringJoiner(INSURANCE_ATTR_STOP_SIGN.getErrInfo());
                    LinkedHashMap<Long, StandardDimValDTO> standardDimValDTOMap = standardResultDTO.getStandardDimValDTOMap();
                    Map<Long, String> dimFieldIdAndStdDimNameMap = new HashMap<>(16);
                    int stdDimNo = 0;
                    for (Map.Entry<String, DynamicObject> stdDimInfoEntry : stdDimInfo.entrySet()) {
                        // Every known dimension is tried. Only those that have a value in this row
                        // and are also in the insurance type's configuration go further.
                        String dimVal = getDimVal(stdDimRsJson, stdDimInfoEntry.getKey());
                        if (HRStringUtils.isEmpty(dimVal) || stdDimInfoEntry.getValue() == null) {
                            continue;
                        }

                        DynamicObject stdDimDy = stdDimInfoEntry.getValue();
                        Long stdDimId = stdDimDy.getLong("id");
                        StandardDimValDTO standardDimValDTOInStdCfg = cfgStdDimInfo.getStandardDimValDTOMap().get(stdDimId);
                        if (standardDimValDTOInStdCfg == null) {
                            continue;
                        }

                        long dimFieldId = stdDimDy.getLong("sidimfield.id");
                        // Two dimensions mapped to the same source field may not both be filled in
                        // one row. The first one's name is remembered per field id, and the second
                        // is reported with both names but is still processed.
                        String preStdDimName = dimFieldIdAndStdDimNameMap.get(dimFieldId);
                        String currStdDimName = stdDimDy.getString("name");
                        if (preStdDimName != null) {
                            isInvalid = true;
                            writeRowLog(billData.getSheetName(), row, row,
                                    SOC_IMPORT_STD_DIM_FIELD_SAME.getErrInfo(preStdDimName, currStdDimName));
                        } else {
                            dimFieldIdAndStdDimNameMap.put(dimFieldId, currStdDimName);
                        }

                        // 最多校验5个
                        if (++stdDimNo > 5) {
                            isInvalid = true;
                            writeRowLog(billData.getSheetName(), row, row,
                                    STD_IMPORT_VALID_DIM_ERROR_FOR_NO_MORE_THAN_FIVE.getErrInfo());
                            break;
                        }

                        // Base data values stay as text here and are resolved to ids later in
                        // checkStdDimVal. The clone put in currStdDimMap is the same object stored
                        // on the result.
                        if (standardDimValDTOInStdCfg.isBasedata()) {
                            StandardDimValDTO standardDimValDTO = standardDimValDTOInStdCfg.clone();
                            currStdDimMap.put(standardDimValDTO, dimVal);
                            stdDimAndRowMap.put(standardDimValDTO, row);
                            standardDimValDTOMap.put(stdDimId, standardDimValDTO);
                            dimFieldSj.add(dimVal);
                        } else {
                            // Enum dimensions are resolved at once against the option list of
                            // their source entity and field. The list is loaded when the cache has
                            // nothing for this field id.
                            Map<String, String> stdDimComboItemMap = srcEntityAndComboFieldMap.get(dimFieldId);
                            if (stdDimComboItemMap == null || stdDimComboItemMap.isEmpty()) {
                                stdDimComboItemMap = SocInsuranceStandardService
                                        .getDropDownNameAndVal(standardDimValDTOInStdCfg.getStdDimSrcFieldEntity(),
                                                standardDimValDTOInStdCfg.getStdDimSrcField());
                            }

                            // A null or empty option list is reported as a source field error, and
                            // the dimension is left off the result.
                            if (stdDimComboItemMap == null || stdDimComboItemMap.isEmpty()) {
                                isInvalid = true;
                                writeRowLog(billData.getSheetName(), row, row,
                                        STD_IMPORT_SRC_FIELD_ERROR.getErrInfo(stdDimDy.getString("name")));
                            } else {
                                srcEntityAndComboFieldMap.put(dimFieldId, stdDimComboItemMap);
                                // The row text must be one of the option names. Its stored value
                                // is written into the clone, and the dimension text joins the
                                // duplicate key.
                                String enumVal = stdDimComboItemMap.get(dimVal);
                                if (enumVal == null) {
                                    isInvalid = true;
                                    writeRowLog(billData.getSheetName(), row, row,
                                            STD_IMPORT_SRC_FIELD_ENUM_ERROR.getErrInfo(stdDimDy.getString("name")));
                                } else {
                                    dimFieldSj.add(dimVal);
                                    StandardDimValDTO standardDimValDTO = standardDimValDTOInStdCfg.clone();
                                    standardDimValDTO.updateVal(enumVal);
                                    stdDimAndRowMap.put(standardDimValDTO, row);
                                    standardDimValDTOMap.put(stdDimId, standardDimValDTO);
                                }
                            }
                        }
                    }

                    // Within one bill, the insurance type plus the joined dimension texts must be
                    // unique. The first row wins, and a later row with the same key is invalid.
                    // Two rows with no filled dimensions both join to an empty string, so the
                    // second is marked invalid without a message.
                    Integer repeatedRow = (Integer) dimValRowTable.get(insurTypeId, dimFieldSj.toString());
                    if (repeatedRow == null) {
                        dimValRowTable.put(insurTypeId, dimFieldSj.toString(), row);
                    } else {
                        isInvalid = true;
                        if (dimFieldSj.length() > 0) {
                            writeRowLog(billData.getSheetName(), row, row,
                                    STD_IMPORT_EXISTS_SAME_DIM.getErrInfo(dimFieldSj.toString()));
                        }
                    }
                }

                // Results are grouped per insurance type on the bill's result, and the group is
                // created on first use.
                StandardInsurDimDTO resultStandardInsurDimDTO = resultStandardDimCollDTO.getStandardInsurDimDTOMap()
                        .computeIfAbsent(insurTypeId, keyInsurType -> new StandardInsurDimDTO());
                Map<StandardResultDTO, Integer> existedResultMap = insurTypeAndFirstResultMap.getOrDefault(insurTypeId, Collections.emptyMap()
                );
                // The first result of each insurance type is the reference. Each later result must
                // use the same set of dimension ids, or a message is written for its row and the
                // bill fails.
                if (existedResultMap == null || existedResultMap.isEmpty() || !existedResultMap.entrySet().iterator().hasNext()) {
                    insurTypeAndFirstResultMap.computeIfAbsent(insurTypeId, key -> new LinkedHashMap<>(16)).put(standardResultDTO, row);
                } else {
                    Map.Entry<StandardResultDTO, Integer> firstResultEntry = existedResultMap.entrySet().iterator().next();
                    Set<Long> preStdDimIdsOfColumn = firstResultEntry.getKey().getStandardDimValDTOMap().keySet();
                    Set<Long> currStdDimIds = standardResultDTO.getStandardDimValDTOMap().keySet();
                    // 同一保险类别有两列，需要保持标准显示维度相同。
                    log.info("SInsuranceStandardValidator.checkImportBillDataForSameOrg: existedResultMap is {}", existedResultMap.toString());
                    if (!preStdDimIdsOfColumn.containsAll(currStdDimIds) || !currStdDimIds.containsAll(preStdDimIdsOfColumn)) {
                        isInvalid = true;
                        writeRowLog(billData.getSheetName(), row, row, STD_IMPORT_STD_DIM_NOT_SAME.getErrInfo());
                    }
                }

                // Every entry is stored, even one already marked invalid. The bill-level isInvalid
                // decides later whether the whole result is kept.
                resultStandardInsurDimDTO.getStdDimRsIdAndResultMap().put(standardResultDTO.getStdDimRsId(), standardResultDTO);

                // 这里取最多的那一个作为展示用的数据。
                int preSize = resultStandardInsurDimDTO.getDyColumnStdDimInfo().getStandardDimValDTOMap().size();
                int currSize = standardResultDTO.getStandardDimValDTOMap().size();
                if (preSize <= currSize) {
                    resultStandardInsurDimDTO.setEnableStdDim(!standardResultDTO.getStandardDimValDTOMap().keySet().isEmpty());
                    resultStandardInsurDimDTO.setCfgStdDimInfo(cfgStdDimInfo);
                    resultStandardInsurDimDTO.setDyColumnStdDimInfo(standardResultDTO);
                    resultStandardInsurDimDTO.setInsurTypeName(standardInsurDimDTOInStdCfg.getInsurTypeName());
                    resultStandardInsurDimDTO.setInsurTypeId(insurTypeId);
                }

                // 保险项目校验
                isInvalid = checkItemAndSetErrMsg(roundTypeComBoItem, billData, insuranceItemAndRoundTypeMap,
                        isInvalid, stdDimRsJson, row, cfgStdDimInfo, standardResultDTO);
            }

            StringJoiner errInsurTypeNames = new StringJoiner(INSURANCE_ATTR_STOP_SIGN.getErrInfo());
            // An insurance type whose displayed result has no dimensions may hold only one result.
            // With two such rows the type name is listed, the whole bill fails, and one message
            // covers the bill's row range.
            for (StandardInsurDimDTO standardInsurDimDTO : resultStandardDimCollDTO.getStandardInsurDimDTOMap().values()) {
                // 若标准显示维度未定义，则只能留存一个标准
                if (standardInsurDimDTO.getDyColumnStdDimInfo().getStandardDimValDTOMap().isEmpty() &&
                        standardInsurDimDTO.getStdDimRsIdAndResultMap().size() > 1) {
                    isInvalid = true;
                    errInsurTypeNames.add(standardInsurDimDTO.getInsurTypeName());
                }
            }
            if (errInsurTypeNames.length() > 0) {
                loggerErrInfo(billData, STD_IMPORT_RETAIN_ONE_DATA.getErrInfo(errInsurTypeNames.toString()));
            }

            // Only a fully valid bill adds its base data texts for lookup and its result under the
            // standard number. A repeated number within the org replaces the earlier result.
            if (!isInvalid) {
                stdDimAndValMap.putAll(currStdDimMap);
                stdMap.put(stdNumber, resultStandardDimCollDTO);
            }
        }

        // 维度值检验
        Map<StandardDimValDTO, String> standardDimValDTOAndErrMsg = checkStdDimVal(stdDimAndValMap, createOrgId);
        Map<Integer, Set<StandardDimValDTO>> errRowStdDimNameMap = new LinkedHashMap<>(16);
        // 移除维度值校验失败的标准，并记录出错的行。
        for (Iterator<Map.Entry<String, StandardDimCollDTO>> iterator = stdMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, StandardDimCollDTO> standardDimCollDTOEntry = iterator.next();
            Set<StandardDimValDTO> standardDimValDTOS = standardDimCollDTOEntry.getValue().getStandardInsurDimDTOMap().values().stream()
                    .flatMap(standardInsurDimDTO -> standardInsurDimDTO.getStdDimRsIdAndResultMap().values().stream())
                    .flatMap(standardResultDTO -> standardResultDTO.getStandardDimValDTOMap().values().stream())
                    .collect(Collectors.toSet());

            Set<StandardDimValDTO> errStandardDimValDTOs = new HashSet<>(standardDimValDTOAndErrMsg.keySet());
            errStandardDimValDTOs.retainAll(standardDimValDTOS);
            if (errStandardDimValDTOs.size() > 0) {
                iterator.remove();

                stdDimAndRowMap.forEach((standardDimValDTO, row) -> {
                    if (errStandardDimValDTOs.contains(standardDimValDTO)) {
                        errRowStdDimNameMap.computeIfAbsent(row, rowKey -> new LinkedHashSet<>(16)).add(standardDimValDTO);
                    }
                });
            }
        }

        // All messages below use the sheet name of the group's first bill.
        ImportBillData billData = billDataList.get(0);
        errRowStdDimNameMap.forEach((row, standardDimValDTOs) -> {
            String errInfo;
            Map<String, List<String>> errStdDimNamesMap = new LinkedHashMap<>(16);
            // The two known messages are pre-seeded so that names failing with them are grouped
            // under them. Any other message, such as a wrong number of "&&" parts, becomes its own
            // key.
            errStdDimNamesMap.put(STD_IMPORT_STD_DIM_VAL_NOT_EXISTS.getErrInfo(), new ArrayList<>(10));
            errStdDimNamesMap.put(STD_IMPORT_SRC_FIELD_CAN_NOT_EXTEND.getErrInfo(), new ArrayList<>(10));

            standardDimValDTOs.forEach(standardDimValDTO -> {
                String errMsg = standardDimValDTOAndErrMsg.get(standardDimValDTO);
                if (errMsg != null) {
                    errStdDimNamesMap.computeIfAbsent(errMsg, key -> new ArrayList<>(16))
                            .add(standardDimValDTO.getStdDimName());
                }
            });

            // Names that failed as missing values are joined into one message per row. Names whose
            // entity cannot be extended are handled the same way next.
            List<String> errStdDimNames = errStdDimNamesMap.getOrDefault(STD_IMPORT_STD_DIM_VAL_NOT_EXISTS.getErrInfo(), Collections.emptyList());
            if (!errStdDimNames.isEmpty()) {
                String emptyStdDimNames = String.join(INSURANCE_ATTR_STOP_SIGN.getErrInfo(), errStdDimNames);
                errInfo = STD_IMPORT_STD_DIM_VAL_NOT_EXISTS_FOR_INSUR_TYPE.getErrInfo(emptyStdDimNames);
                writeRowLog(billData.getSheetName(), row, row, errInfo);
            }
            errStdDimNamesMap.remove(STD_IMPORT_STD_DIM_VAL_NOT_EXISTS.getErrInfo());

            errStdDimNames = errStdDimNamesMap.getOrDefault(STD_IMPORT_SRC_FIELD_CAN_NOT_EXTEND.getErrInfo(), Collections.emptyList());
            if (!errStdDimNames.isEmpty()) {
                String notExtendStdDimNames = String.join(INSURANCE_ATTR_STOP_SIGN.getErrInfo(), errStdDimNames);
                errInfo = STD_IMPORT_SRC_FIELD_CAN_NOT_EXTEND_FOR_INSUR_TYPE.getErrInfo(notExtendStdDimNames);
                writeRowLog(billData.getSheetName(), row, row, errInfo);
            }
            errStdDimNamesMap.remove(STD_IMPORT_SRC_FIELD_CAN_NOT_EXTEND.getErrInfo());

            // Once both known keys are removed, the remaining keys are the messages themselves.
            // They are joined with no separator and written as one more row message, if any.
            String otherErrInfos = String.join("", errStdDimNamesMap.keySet());
            if (!otherErrInfos.isEmpty()) {
                writeRowLog(billData.getSheetName(), row, row, otherErrInfos);
            }
        });

        return stdMap;
    }

    private boolean checkItemAndSetErrMsg(Map<String, String> roundTypeComBoItem, ImportBillData billData,
                                          Map<Long, String> insuranceItemAndRoundTypeMap, boolean isInvalid,
                                          JSONObject stdDimRsJson, Integer row, StandardResultDTO cfgStdDimInfo,
                                          StandardResultDTO standardResultDTO) {

        // Accepted items go into the new result's own item map as clones of the configured items,
        // so the configuration is never changed.
        LinkedHashMap<Long, StandardItemValDTO> standardItemValDTOSMap = standardResultDTO.getStandardItemValDTOSMap();
        List<String> emptyInsuranceItems = new ArrayList<>(10);
        List<String> errInsuranceItemVals = new ArrayList<>(10);
        List<String> errRoundTypeItems = new ArrayList<>(10);
        List<String> errRoundTypeNotSame = new ArrayList<>(10);

        PayBaseAndRatioDTO payBaseAndRatioDTO = new PayBaseAndRatioDTO();

        // 校验项目
        for (StandardItemValDTO standardItemValDtoInCfgStd : cfgStdDimInfo.getStandardItemValDTOSMap().values()) {
            String itemVal = getDimVal(stdDimRsJson, standardItemValDtoInCfgStd.getInsurPropNumber());
            String fieldName = standardItemValDtoInCfgStd.checkIsItemVal() ? standardItemValDtoInCfgStd.getInsurPropName(): standardItemValDtoInCfgStd.getInsurPropName() + DYNAMIC_ROUND_TYPE.getErrInfo();
            // Empty values are collected and reported together in one message, and the item is
            // left off the result.
            if (HRStringUtils.isEmpty(itemVal)) {
                isInvalid = true;
                emptyInsuranceItems.add(fieldName);
                continue;
            }

            Long insurItemId = standardItemValDtoInCfgStd.getInsurItemId();
            if (standardItemValDtoInCfgStd.checkIsItemVal()) {
                // The text is checked before BigDecimal parses it, so a sign or exponent is
                // rejected with a message rather than an exception.
                if (!NUMBER_PATTERN.matcher(itemVal).matches()) {
                    errInsuranceItemVals.add(fieldName);
                    isInvalid = true;
                } else {
                    int scale = standardItemValDtoInCfgStd.getScale();
                    // For company and employee pay proportions the configured scale drops by two
                    // and never goes below zero. Scale 4 becomes 2, so "12.3456" keeps two
                    // decimals, rounded by the item's getDataRound mode.
                    if (InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId().equals(standardItemValDtoInCfgStd.getInsurPropId()) ||
                            InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId().equals(standardItemValDtoInCfgStd.getInsurPropId())) {
                        // 比例取值时，数据精度*0.01
                        scale = Math.max(scale -2, 0);
                    }
                    BigDecimal lastVal = new BigDecimal(itemVal).setScale(scale, standardItemValDtoInCfgStd.getDataRound());
                    // Rounded values are also collected on payBaseAndRatioDTO so that
                    // setLoggerErrMsg can run checkAllProp on them.
                    payBaseAndRatioDTO.initProperty(standardItemValDtoInCfgStd.getInsurPropId(), lastVal);
                    StandardItemValDTO newInstance = standardItemValDtoInCfgStd.clone();
                    newInstance.setItemVal(lastVal);

                    standardItemValDTOSMap.put(newInstance.getInsurItemId(), newInstance);
                }
            } else {
                // The row text must match a round type option; unknown text is collected as an
                // error.
                String roundType = roundTypeComBoItem.get(itemVal);

                if (roundType == null) {
                    errRoundTypeItems.add(fieldName);
                    isInvalid = true;
                } else {
                    // Within one bill, every entry must give the same round type for an item. The
                    // first value is stored per item id, and a different later value is an error.
                    String lastRoundType = insuranceItemAndRoundTypeMap.get(insurItemId);
                    if (lastRoundType == null || HRStringUtils.equals(roundType, lastRoundType)) {
                        insuranceItemAndRoundTypeMap.put(insurItemId, roundType);
                        StandardItemValDTO newInstance = standardItemValDtoInCfgStd.clone();
                        newInstance.setRoundType(roundType);
                        standardItemValDTOSMap.put(newInstance.getInsurItemId(), newInstance);
                    } else {
                        isInvalid = true;
                        errRoundTypeNotSame.add(fieldName);
                    }
                }
            }
        }

        // setLoggerErrMsg writes each collected list as one message. It reports back only
        // checkAllProp failures, because the list cases have already set isInvalid above.
        if (setLoggerErrMsg(billData, row, emptyInsuranceItems, errInsuranceItemVals, errRoundTypeItems,
                errRoundTypeNotSame, payBaseAndRatioDTO)) {
            isInvalid = true;
        }
        return isInvalid;
    }

    private void loggerErrInfo(ImportBillData billData, String errInfo) {
        // The message covers the bill's range from its start to its end index, not one entry row.
        writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errInfo);
    }

    private void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        // With no logger the message is dropped, so the checks still run but nothing is reported.
        if (logger != null) {
            logger.writeRowLog(sheetName, startIndex, endIndex, msg);
        }
    }

    /**
     * 获取数据包实体
     *
     * @param billData 数据包
     * @return 数据包实体
     */
    public static JSONObject getEntityData(ImportBillData billData) {
        // Returns an empty object rather than null, so callers can read fields from it directly
        // and get null for anything missing.
        if (billData == null || billData.getData() == null || billData.getData().getJSONObject("sitbs_sinsurstd") == null) {
            return new JSONObject();
        }
        return billData.getData().getJSONObject("sitbs_sinsurstd");
    }

    /**
     * Null when the constructor found no parent view.
     */
    public String getAppNumber() {
        return appNumber;
    }

    /**
     * Reads the id of the nested object at key. Returns null when that object or its id is
     * missing.
     */
    private Long getBaseDataId(JSONObject entityData, String key) {
        Long baseDataId = null;
        JSONObject baseDataJson = entityData.getJSONObject(key);
        if (baseDataJson != null && baseDataJson.getLong("id") != null) {
            baseDataId = baseDataJson.getLong("id");
        }
        return baseDataId;
    }

    /**
     * Values are grouped by source entity so that each entity is queried once for all its values
     * in the org group.
     */
    private Map<StandardDimValDTO, String> checkStdDimVal(Map<StandardDimValDTO, String> stdDimAndValMap, Long createOrgId) {
        Map<StandardDimValDTO, String> standardDimValDTOErrInfoMap = new HashMap<>(16);
        // bd分组
        Map<String, List<StandardDimValDTO>> standardDimValDTOGroup = new HashMap<>(16);
        // 按维度值分组
        Map<String, List<StandardDimValDTO>> stdDimValGroup = new HashMap<>(16);
        stdDimAndValMap.forEach((standardDimValDTO, stdDimVal) -> {
            standardDimValDTOGroup.computeIfAbsent(standardDimValDTO.getStdDimSrcFieldEntity(), key -> new ArrayList<>(10)).add(standardDimValDTO);
            stdDimValGroup.computeIfAbsent(stdDimVal, key -> new ArrayList<>(10)).add(standardDimValDTO);
        });

        for (Map.Entry<String, List<StandardDimValDTO>> standardDimValDTOEntry : standardDimValDTOGroup.entrySet()) {
            // The entity's own base data filter is used first, then an org-bound filter for
            // createOrgId. With neither, every value of that entity is reported as not extendable.
            QFilter baseDataFilter = SocInsuranceStandardService.createInstance().getBaseDataFilter(standardDimValDTOEntry.getKey());
            if (baseDataFilter == null) {
                baseDataFilter = SocInsuranceStandardService.createInstance().getBaseDataQFilterWithOrg(standardDimValDTOEntry.getKey(), createOrgId);
            }

            List<StandardDimValDTO> standardDimValDTOS = standardDimValDTOEntry.getValue();
            if (standardDimValDTOS == null) {
                continue;
            }

            if (baseDataFilter == null) {
                // 无法获取过滤条件的基础资料不支持扩展
                standardDimValDTOS.forEach(standardDimValDTo ->
                        standardDimValDTOErrInfoMap.put(standardDimValDTo, STD_IMPORT_SRC_FIELD_CAN_NOT_EXTEND.getErrInfo()));
            } else {
                Map<String, Long> stdDimValAndRefPkIdMap = new HashMap<>(standardDimValDTOS.size());
                String entityId = standardDimValDTOEntry.getKey();
                List<String> selectFields = SocInsuranceStandardService.getSelectFields(entityId);
                // 按查询字段分组维度值，多个字段时以"&&"分隔。
                Map<String, Set<String>> fieldkeyAndValsMap = new HashMap<>(16);
                for (StandardDimValDTO standardDimValDTO : standardDimValDTOS) {
                    String stdDimVal = stdDimAndValMap.get(standardDimValDTO);
                    if (stdDimVal == null) {
                        continue;
                    }

                    // With several select fields the text must hold one part per field, separated
                    // by "&&". For example, two fields need "a&&b". Each part goes into the IN
                    // list of its field.
                    if (selectFields.size() > 1) {
                        String[] stdDimVals = stdDimVal.split("&&");
                        if (stdDimVals.length != selectFields.size()) {
                            standardDimValDTOErrInfoMap.put(standardDimValDTO,
                                    STD_IMPORT_ONLY_CONTAIN_SPECIAL.getErrInfo(standardDimValDTO.getStdDimName(), selectFields.size()));
                        } else {
                            for (int i = 0; i < stdDimVals.length; i++) {
                                fieldkeyAndValsMap.computeIfAbsent(selectFields.get(i), key -> new HashSet<>(16)).add(stdDimVals[i]);
                            }
                        }
                    } else {
                        fieldkeyAndValsMap.computeIfAbsent(selectFields.get(0), key -> new HashSet<>(16)).add(stdDimVal);
                    }
                }
                // Starts from an always-true condition so the IN clauses and the base data filter
                // can be chained with and.
                QFilter filter = new QFilter("1", "=", 1);
                fieldkeyAndValsMap.forEach((fieldKey, vals) -> filter.and(fieldKey, "in", vals));
                filter.and(baseDataFilter);

                String fields = "id";
                if (selectFields.size() > 0) {
                    fields = fields + "," + String.join(",", selectFields);
                }
                // Only id and the select fields are read, and a null result is treated as no rows.
                List<DynamicObject> dyList = HRBaseServiceHelper.create(entityId).queryOriginalCollection(fields, filter.toArray());
                if (dyList == null) {
                    dyList = Collections.emptyList();
                }

                for (DynamicObject entry : dyList) {
                    // Each row's key joins its select field values with "&&" in the same order as
                    // the import text, so a match is found by plain string lookup.
                    StringJoiner keySj = new StringJoiner("&&");
                    selectFields.forEach(selectField -> keySj.add(entry.getString(selectField)));
                    if (keySj.length() > 0) {
                        stdDimValAndRefPkIdMap.put(keySj.toString(), entry.getLong("id"));
                    }
                }

                // A text with no matching row is reported as missing, unless its part count was
                // already reported. A match writes the found id into the DTO, which is the same
                // object stored on the standard result.
                for (StandardDimValDTO standardDimValDTO : standardDimValDTOS) {
                    String stdDimVal = stdDimAndValMap.get(standardDimValDTO);
                    Long pkId = stdDimValAndRefPkIdMap.get(stdDimVal);
                    if (pkId == null) {
                        standardDimValDTOErrInfoMap.putIfAbsent(standardDimValDTO, STD_IMPORT_STD_DIM_VAL_NOT_EXISTS.getErrInfo());
                    } else {
                        standardDimValDTO.updateVal(pkId);
                    }
                }
            }
        }

        return standardDimValDTOErrInfoMap;
    }

    private boolean setLoggerErrMsg(ImportBillData billData, Integer row, List<String> emptyInsuranceItems,
                                    List<String> errInsuranceItemVals, List<String> errRoundTypeItems,
                                    List<String> errRoundTypeNotSame, PayBaseAndRatioDTO payBaseAndRatioDTO) {
        // Returns true only when checkAllProp reported errors; the list messages never change the
        // result.
        boolean isInvalid = false;
        List<String> errMsgs = payBaseAndRatioDTO.checkAllProp();
        if (!errMsgs.isEmpty()) {
            errMsgs.forEach(errMsg -> writeRowLog(billData.getSheetName(), row, row, errMsg));
            isInvalid = true;
        }

        String errInfo;
        // Each list is joined with INSURANCE_ATTR_STOP_SIGN into one message for the row.
        if (!emptyInsuranceItems.isEmpty()) {
            String emptyItems = emptyInsuranceItems.stream().collect(Collectors.joining(INSURANCE_ATTR_STOP_SIGN.getErrInfo()));
            errInfo = STD_IMPORT_ITEM_VAL_MUST_INPUT.getErrInfo(emptyItems);
            writeRowLog(billData.getSheetName(), row, row, errInfo);
        }

        if (!errInsuranceItemVals.isEmpty()) {
            String errItemVals = errInsuranceItemVals.stream().collect(Collectors.joining(INSURANCE_ATTR_STOP_SIGN.getErrInfo()));
            errInfo = STD_IMPORT_ITEM_VAL_NOT_NUM.getErrInfo(errItemVals);
            writeRowLog(billData.getSheetName(), row, row, errInfo);
        }

        if (!errRoundTypeItems.isEmpty()) {
            String errRoundTypeVals = errRoundTypeItems.stream().collect(Collectors.joining(INSURANCE_ATTR_STOP_SIGN.getErrInfo()));
            errInfo = STD_IMPORT_ITEM_ROUND_TYPE_NOT_EXISTS.getErrInfo(errRoundTypeVals);
            writeRowLog(billData.getSheetName(), row, row, errInfo);
        }

        if (!errRoundTypeNotSame.isEmpty()) {
            String roundTypeNotSame = errRoundTypeNotSame.stream().collect(Collectors.joining(INSURANCE_ATTR_STOP_SIGN.getErrInfo()));
            errInfo = STD_IMPORT_ROUND_TYPE_MUST_SAME_FOR_SAME_ITEM.getErrInfo(roundTypeNotSame);
            writeRowLog(billData.getSheetName(), row, row, errInfo);
        }
        return isInvalid;
    }

    private String getDimVal(JSONObject stdDimRsJson, String key) {
        // A blank key, a null row or a row with no inner map yields null.
        if (HRStringUtils.isEmpty(key) || stdDimRsJson == null || stdDimRsJson.getInnerMap() == null) {
            return null;
        }
        // The key is a dotted path: "a.b" reads object a, then field b. The walk stops at the
        // first string or missing value. A value of any other type is passed over, and the next
        // segment is looked up in the same object. A path that ends on an object returns null.
        JSONObject currentJson = new JSONObject(stdDimRsJson.getInnerMap());
        String[] subKeys = key.split("\\.");
        String dimVal = null;
        for (String subKey : subKeys) {
            Object subVal = currentJson.get(subKey);
            if (subVal == null || subVal instanceof String) {
                dimVal = (String) subVal;
                break;
            } else if (subVal instanceof JSONObject) {
                currentJson = (JSONObject) subVal;
            }
        }
        return dimVal;
    }
}
