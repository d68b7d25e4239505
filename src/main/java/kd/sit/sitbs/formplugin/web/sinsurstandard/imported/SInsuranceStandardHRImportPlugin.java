/*
 * Hooks into the HR import flow for social insurance standards (sitbs_sinsurstd). When the start
 * page loads, it records the opening page's ID. It adds template columns for each dimension source
 * that the service reports, and it excludes those columns from template validation. After template
 * validation, it rejects templates that repeat a field. It validates the rows both in a custom
 * validator and just before the save operation, where the validated result is serialized into the
 * operation option. Once the import completes, it asks the page named by the extension parameters
 * to refresh.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard.imported;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

public class SInsuranceStandardHRImportPlugin implements HRImportPlugin {

    /**
     * 日志对象
     */
    private static final Log log = LogFactory.getLog(SInsuranceStandardHRImportPlugin.class);

    /**
     * 设置扩展参数，记录父页面ID
     *
     * @param args 导入启动页事件对象
     */
    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        // 记录父页面ID
        String pageId = args.getPageId();
        // A single-key map is serialized to JSON and set as the extension parameters, which later
        // events read back through getExtParams.
        Map<String, String> extParamMap = new HashMap<>(2);
        extParamMap.put("parent_page_id", pageId);
        String extParams = SerializationUtils.toJsonString(extParamMap);
        args.setExtParams(extParams);
    }


    /**
     * 根据维度与维度字段动态生成导入列
     *
     * @param args 创建列对象
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        SocInsuranceStandardService socInsuranceStandardService = SocInsuranceStandardService.createInstance();
        List<DynamicObject> columnDataSrcs = socInsuranceStandardService.getColumnDataSrc(true);
        // With no dimension sources, the headers stay untouched and no column offsets shift.
        if (columnDataSrcs.isEmpty()) {
            return;
        }

        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        for (ExportHeaderWriterFormat headerWriterFormat : headerWriterFormats) {
            if ("sitbs_sinsurstd".equals(headerWriterFormat.getEnityName())) {
                List<ExportHeaderWriterFormat> next = headerWriterFormat.getNext();
                // Only the stdentryentity child header of the standard entity receives the dynamic
                // columns; headers without children are skipped.
                if (next == null) {
                    continue;
                }
                for (ExportHeaderWriterFormat stdEntryEntityHeader : next) {
                    if ("stdentryentity".equals(stdEntryEntityHeader.getEnityName())) {
                        // An entry header with no child entities is skipped entirely, so no
                        // dynamic columns are added to it.
                        if (stdEntryEntityHeader.getNext() == null) {
                            continue;
                        }

                        //在导入模板中为维度生成列
                        Map<String, Map<String, Object>> properties = stdEntryEntityHeader.getProperties();
                        List<String> fields = stdEntryEntityHeader.getFields();
                        // The service adds the dimension columns into the entry header's own field
                        // list and property map. The following step then moves every child
                        // entity's start column right by a fixed 2, however many columns were
                        // created.
                        socInsuranceStandardService.createExcelDynamicColumn(columnDataSrcs, fields, properties);
                        // 所有子实体的列偏移要加2
                        stdEntryEntityHeader.getNext().forEach(exportHeaderWriterFormat -> exportHeaderWriterFormat.setStartColNumber(exportHeaderWriterFormat.getStartColNumber() + 2));
                    }
                }
            }
        }
    }

    /**
     * 忽略导入模板校验
     *
     * @param args 校验对象
     */
    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        // Each source maps to its ignored field name. An insurance property (type
        // sitbs_insuranceprop) uses its number alone, and any other source uses
        // number_dimfieldnumber, so number X with dimension field Y gives X_Y. The set removes
        // duplicates.
        Set<String> ignoreValidateFields = SocInsuranceStandardService.createInstance().getColumnDataSrc(true).stream().map(columnDataSrc -> {
            if ("sitbs_insuranceprop".equals(columnDataSrc.getDynamicObjectType().getName())) {
                return columnDataSrc.getString("number");
            } else {
                return columnDataSrc.getString("number") + "_" + columnDataSrc.getString("sidimfield.number");
            }
        }).collect(Collectors.toSet());
        Map<String, List<String>> ignoreValidateMap = new HashMap<>(1);
        // The ignore list is keyed only by the standard entity, so only its dynamic columns skip
        // template validation.
        ignoreValidateMap.put("sitbs_sinsurstd",new ArrayList<>(ignoreValidateFields));
        args.setIgnoreValidateMap(ignoreValidateMap);
    }

    /**
     * 校验导入的模板是否有重复字段
     *
     * @param args 模板校验事件对象
     */
    @Override
    public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
        Map<String, Collection<String>> entityFields = args.getEntityFields();
        Collection<String> fields = entityFields.getOrDefault("sitbs_sinsurstd", Collections.emptyList());
        // Sized to the field count. It stores each name the first time it is seen.
        Set<String> seenFields = new LinkedHashSet<>(fields.size());
        // 重复字段
        Set<String> repeatedFields = fields.stream().filter(field -> !seenFields.add(field)).collect(Collectors.toCollection(LinkedHashSet::new));
        String repeatedFieldStr = String.join(SInsuranceInfoEnum.COMMON_STOP_SIGN.getErrInfo(), repeatedFields);
        if (repeatedFieldStr.length() > 0) {
            // The message lists the repeated fields joined with the stop sign.
            args.setErrorMsg(SocInsuranceErrInfoEnum.STD_IMPORT_TPL_FIELD_REPEATED.getErrInfo(new Object[]{repeatedFieldStr}));
        }
    }

    /**
     * 注册自定义校验器，在标准校验之后执行
     *
     * @param args HR初始化校验器事件对象
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // The anonymous handler is registered as the custom validator. Because of the AFTER role,
        // it runs after the standard validators.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                // A new validator is built for each validate call, using the extension parameters
                // captured from the init event.
                SInsuranceStandardValidator validator = new SInsuranceStandardValidator(args.getExtParams());
                validator.validate(list, importLog);
            }
        });
    }

    /**
     * 校验导入数据，并将结果序列化后传给操作参数
     *
     * @param args 操作调用事件对象
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        SInsuranceStandardValidator validator = new SInsuranceStandardValidator(args.getExtParams());
        // The rows are validated again with no import log, and only the returned map, keyed by
        // string with one StandardDimCollDTO per entry, is used here.
        Map<String, StandardDimCollDTO> stdMap = validator.validate(args.getImportBillDatas(), null);
        Map<String, OperateOption> operateOptions = args.getOperateOptions();
        // computeIfAbsent ensures the standard's operation option exists before the serialized map
        // is stored in it.
        OperateOption option = operateOptions.computeIfAbsent("sitbs_sinsurstd", key -> OperateOption.create());
        // The map is passed as a Base64 serialized value under hrImportData for the operation to
        // read.
        option.setVariableValue("hrImportData", SerializationUtils.serializeToBase64(stdMap));
    }

    /**
     * 导入完成后，刷新父页面列表
     *
     * @param args 导入完成事件对象
     */
    @Override
    public void afterImportComplete(AfterImportCompleteArgs args) {
        // 父页面存在时刷新
        // The page ID is read from the JSON extension parameters that afterLoadStartPage set. If no
        // view exists for it, nothing is refreshed.
        Map<String, Object> extParamMap = SerializationUtils.fromJsonString(args.getExtParams(), Map.class);
        String parentPageId = extParamMap == null ? null : (String) extParamMap.get("parent_page_id");
        IFormView stdListView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        if (stdListView != null) {
            stdListView.invokeOperation("refresh");
        }

        log.info("SInsuranceStandardHRImportPlugin.afterImportComplete: begin.");
    }
}
