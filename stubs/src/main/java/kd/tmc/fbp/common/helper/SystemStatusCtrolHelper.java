package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in of the shared treasury module's system status helper: the org's standard currency, read
 * from the stored fbd_systemstatus records, or null.
 */
public class SystemStatusCtrolHelper {

    public static DynamicObject getStandardCurrency(Long orgId) {
        DynamicObject status = BusinessDataServiceHelper.loadSingle("fbd_systemstatus", "currency",
                new QFilter("org", "=", orgId).toArray());
        return status == null ? null : status.getDynamicObject("currency");
    }
}
