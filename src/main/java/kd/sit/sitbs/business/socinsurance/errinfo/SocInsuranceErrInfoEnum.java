/*
 * Central catalogue of the social insurance messages: each constant carries its default text, and
 * getErrInfo resolves that text through the sit-sitbs-business resources and formats it when
 * arguments are given. getErrCode and getLocaleString give callers the constant's name and its
 * unformatted text.
 */
package kd.sit.sitbs.business.socinsurance.errinfo;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the social insurance pages. The texts are MessageFormat patterns; getErrInfo() with no
 * arguments returns the raw pattern.
 */
public enum SocInsuranceErrInfoEnum {
    COMMON_IS_LOADING("正在加载…"),
    /**
     * Shares its text with INSURANCE_ATTR_STOP_SIGN, as STD_DIM_ERROR_FOR_MUST_SELECT_INSUR_TYPE
     * does with INSUR_TYPE_NOT_EXISTS; each constant loads under its own key, so their
     * translations can differ.
     */
    COMMON_STOP_SIGN("、"),
    DEL_INSUR_TYPE_IN_STD("请选择要删除的险种。"),
    DYNAMIC_ROUND_TYPE("舍入方式"),
    EXISTS_SAME_INSURE_TYPE_AND_ATTR("险种“{0}”下已存在参数项“{1}”，请重新选择。"),
    INSURANCE_ATTR_STOP_SIGN("、"),
    INSUR_TYPE_CHANGED("修改险种将清空已引入的险种项目，是否继续？"),
    INSUR_TYPE_EXISTS_FOR_SAME_COUNTRY_AND_STD_CFG("险种“{0}”已在同一国家/地区的标准配置“{1}”中使用，请重新选择。"),
    INSUR_TYPE_NOT_EXISTS("请先选择险种。"),
    MUST_SELECT_STD_DIM("已启用标准维度，请至少选择一个标准维度。"),
    SELECT_ONLY_ONE_WITHOUT_STD_SWITCH_OFF("未启用标准维度时只能维护一行数据。"),
    SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_COMPANY_MUST_GREATER_THAN_DOWN("单位缴费基数上限不能小于下限。"),
    SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_EMPLOYEE_MUST_GREATER_THAN_DOWN("个人缴费基数上限不能小于下限。"),
    SOC_INSURANCE_STD_COUNTRY_NOT_CHINA("社保标准只支持国家/地区为中国。"),
    SOC_IMPORT_STD_DIM_FIELD_SAME("标准维度“{0}”与“{1}”引用同一维度字段。"),
    STD_DIM_CHANGED("标准维度已变更，是否更新表格？"),
    STD_DIM_DATA_HAD_BEEN_REFERENCED("该标准维度已被社保标准引用，不能修改来源实体和维度字段。"),
    STD_DIM_ERROR_FOR_MUST_SELECT_INSUR_TYPE("请先选择险种。"),
    STD_DIM_ERROR_FOR_NO_MORE_THAN_FIVE("标准维度最多选择5个。"),
    STD_DIM_ERROR_FOR_SEC_FIELD_REPEATED("所选标准维度中有引用同一维度字段的，已去除重复的维度。"),
    STD_DIM_RS_HELPER("标准维度结果"),
    STD_DIM_SRC_FIELD_IS_EMPTY("维度字段为空。"),
    STD_DIM_SRC_FIELD_LEVEL_MORE_THAN_THREE("维度字段最多支持三级。"),
    STD_DIM_SRC_FIELD_NOT_CONTAIN_DB_FIELD("字段“{0}”没有对应的数据库字段。"),
    STD_DIM_SRC_FIELD_NOT_REFERENCED_BY_SRC_ENTRY("维度字段不属于来源实体。"),
    STD_DIM_SRC_FIELD_TYPE_ERROR("维度字段只能是基础资料或下拉列表。"),
    STD_DIM_TABLE_CHANGED("{0}的标准配置已变更，已刷新表格。"),
    STD_IMPORT_AUDIT_AND_ENABLED_CFG_NOT_EXISTS("险种不存在已审核、可用的标准配置，或标准配置中没有险种项目。"),
    STD_IMPORT_EXISTS_SAME_DIM("存在相同的标准维度组合：{0}。"),
    STD_IMPORT_ITEM_ROUND_TYPE_NOT_EXISTS("{0}的舍入方式不存在。"),
    STD_IMPORT_ITEM_VAL_MUST_INPUT("{0}不能为空。"),
    STD_IMPORT_ITEM_VAL_NOT_NUM("{0}必须是数字。"),
    STD_IMPORT_ONLY_CONTAIN_SPECIAL("{0}只能包含{1}个“&&”分隔的值。"),
    STD_IMPORT_RETAIN_ONE_DATA("{0}未启用标准维度，只能保留一行数据。"),
    STD_IMPORT_ROUND_TYPE_MUST_SAME_FOR_SAME_ITEM("{0}在同一险种下的舍入方式必须相同。"),
    STD_IMPORT_SRC_FIELD_CAN_NOT_EXTEND("来源字段不支持引入。"),
    STD_IMPORT_SRC_FIELD_CAN_NOT_EXTEND_FOR_INSUR_TYPE("{0}的来源字段不支持引入。"),
    STD_IMPORT_SRC_FIELD_ENUM_ERROR("{0}的值不是可选项。"),
    STD_IMPORT_SRC_FIELD_ERROR("{0}的来源字段没有可选项。"),
    STD_IMPORT_STD_DIM_NOT_SAME("同一险种的标准维度必须相同。"),
    STD_IMPORT_STD_DIM_VAL_NOT_EXISTS("标准维度的值不存在。"),
    STD_IMPORT_STD_DIM_VAL_NOT_EXISTS_FOR_INSUR_TYPE("{0}的值不存在。"),
    STD_IMPORT_TPL_FIELD_REPEATED("模板中存在重复的列：{0}。"),
    STD_IMPORT_VALID_DIM_ERROR_FOR_NO_MORE_THAN_FIVE("一行最多维护5个标准维度。");

    /**
     * Fallback handed to ResManager when no translation is found; the lookup key is built from
     * name(), so renaming a constant changes which translation it finds.
     */
    private final String errInfo;

    SocInsuranceErrInfoEnum(String errInfo) {
        this.errInfo = errInfo;
    }

    /**
     * Equals the constant's name, which is also the suffix of its resource key.
     */
    public String getErrCode() {
        return name();
    }

    public String getErrInfo(Object... args) {
        // Example: STD_IMPORT_ITEM_VAL_MUST_INPUT is looked up under the key
        // SocInsuranceErrInfoEnum_STD_IMPORT_ITEM_VAL_MUST_INPUT.
        String text = ResManager.loadKDString(errInfo, "SocInsuranceErrInfoEnum_" + name(), "sit-sitbs-business");
        // A null or empty argument array returns the text untouched. With too few arguments,
        // MessageFormat leaves the later placeholders as written, so
        // EXISTS_SAME_INSURE_TYPE_AND_ATTR.getErrInfo("A") keeps its {1}.
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /**
     * Calls getErrInfo without arguments, so any placeholders stay in the returned text.
     */
    public LocaleString getLocaleString() {
        return new LocaleString(getErrInfo());
    }
}
