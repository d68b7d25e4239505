package kd.sit.sitbs.business.socinsurance.welfarepayer.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.welfarepayer.helper.WelfarePayerHelper;

/**
 * Services of welfare payers.
 */
public final class WelfarePayerService {
    private WelfarePayerService() {
    }

    /**
     * The bills (entity ids) that hold records naming the payer, out of the bills the setting
     * welfarepayer.bills lists as entity.field; empty when none does.
     */
    public static Set<String> getReferencedBillFromIdsByCompanyId(long payerId) {
        Set<String> bills = new LinkedHashSet<>();
        for (String bill : WelfarePayerHelper.getSetting(WelfarePayerHelper.BILLS).split(",")) {
            int dot = bill.indexOf('.');
            if (dot < 0) {
                continue;
            }
            String entity = bill.substring(0, dot).trim();
            QFilter filter = new QFilter(bill.substring(dot + 1).trim(), "=", payerId);
            if (new HRBaseServiceHelper(entity).isExists(filter.toArray())) {
                bills.add(entity);
            }
        }
        return bills;
    }
}
