package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in of the shared treasury module's guarantee usage helper. Its save, delete and confirm
 * methods are kd.tmc.gm.common.helper.DebtRegisterUseHelper's; what stays is genContractUseInfo.
 */
public class GuaranteeUseHelper {

    private static final String[] FIELDS = {"gcontract", "gcomment", "gamount", "gratio", "gexchrate"};

    /** Fills the bill's entry_gcontract rows from its stored gm_guaranteeuse records. */
    public static void genContractUseInfo(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry_gcontract");
        rows.clear();
        for (DynamicObject use : BusinessDataServiceHelper.load("gm_guaranteeuse", String.join(",", FIELDS),
                new QFilter("gsrcbillid", "=", bill.getPkValue()).toArray())) {
            DynamicObject row = rows.addNew();
            for (String field : FIELDS) {
                row.set(field, use.get(field));
            }
        }
    }
}
