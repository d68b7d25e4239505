/*
 * Supplies the field keys shown on the base data summary card, in display order: name, number,
 * bsed, status and enable.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import java.util.ArrayList;
import java.util.List;

import kd.sit.sitbp.formplugin.web.BaseDataSummaryEdit;

/**
 * 基础资料标准卡片
 */
public final class SInsuranceStandardSummaryEdit extends BaseDataSummaryEdit {
    @Override
    protected List<String> getSummaryFieldCodeList() {
        List<String> summarykeyList = new ArrayList<>(4);
        summarykeyList.add("name");
        summarykeyList.add("number");
        summarykeyList.add("bsed");
        summarykeyList.add("status");
        summarykeyList.add("enable");
        return summarykeyList;
    }

}
