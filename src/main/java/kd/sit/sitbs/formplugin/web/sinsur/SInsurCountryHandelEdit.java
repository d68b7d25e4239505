/*
 * Edit plugin for insurance scheme forms that, before data binding, has SInsuranceCommonService
 * fill default values, passing the country field key.
 */
package kd.sit.sitbs.formplugin.web.sinsur;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * 社保/商保/公积金险种方案编辑插件
 */
public final class SInsurCountryHandelEdit extends AbstractBasePlugIn {

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // 设置默认国家/地区和货币
        SInsuranceCommonService.createInstance().setDefaultCountryAndCurrency(this, Collections.singletonList("country"));
    }


}
