package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in of the host platform's base data service: the accounting info of a company, read from the
 * stored bd_accountinginfo records.
 */
public class BaseDataServiceHelper {

    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bd_accountinginfo", "basecurrency",
                new QFilter("org", "=", companyId).toArray());
        if (record != null) {
            info.put("baseCurrencyID", DynamicObject.toLong(record.get("basecurrency")));
        }
        return info;
    }
}
