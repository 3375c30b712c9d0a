package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;

/**
 * Stand-in of the host platform's service dispatcher. It serves the one service the code calls: the
 * surety service of fbd, whose updateDebtStatus records the status on the fbd_suretybill entry rows
 * of that debt bill.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        if (!"fbd".equals(appId) || !"suretyService".equals(serviceName) || !"updateDebtStatus".equals(methodName)) {
            throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
        }
        SuretyDebtEntryStatusInfo info = (SuretyDebtEntryStatusInfo) params[0];
        DynamicObject[] suretyBills = BusinessDataServiceHelper.load("fbd_suretybill", "id,entry",
                new QFilter("entry.debtbillid", "=", info.getId()).toArray());
        for (DynamicObject suretyBill : suretyBills) {
            for (DynamicObject row : suretyBill.getDynamicObjectCollection("entry")) {
                if (row.getLong("debtbillid") == info.getId()) {
                    row.set("debtstatus", info.getBizStatus());
                }
            }
        }
        SaveServiceHelper.save(suretyBills);
        return null;
    }
}
