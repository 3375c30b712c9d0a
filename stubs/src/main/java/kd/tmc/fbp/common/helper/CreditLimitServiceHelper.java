package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * Stand-in of the shared treasury module's credit-limit service: a small working replacement over
 * the cfm_credituse records, one per bill (sourcebillid and sourcetype). realamt is what the bill
 * uses; preamount and amount hold it while pre-occupied and occupied; returnentry lists the returns,
 * returnamt their sum. Every figure comes from the input.
 */
public class CreditLimitServiceHelper {

    /** Writes the bill's usage record from the bean: realamt = bizAmt x creditRatio / 100. */
    public static void autoUseCreditLimit(CreditLimitUseBean useBean) {
        DynamicObject use = usageOf(useBean.getPkId(), useBean.getEntityName());
        use.set("creditlimit", BusinessDataServiceHelper.loadSingle("cfm_creditlimit", "id",
                new QFilter("number", "=", useBean.getCreditLimitNo()).toArray()));
        use.set("creditratio", useBean.getCreditRatio());
        use.set("realamt", useBean.getBizAmt().multiply(useBean.getCreditRatio()).divide(Constants.ONE_HUNDRED));
        use.set("startdate", useBean.getStartDate());
        use.set("enddate", useBean.getEndDate());
        occupy(use, Boolean.TRUE.equals(useBean.getPreOccupy()));
    }

    /** Occupies, or pre-occupies, the bill's usage on the bill's credit limit. */
    public static void confirmCreditLimit(DynamicObject bill, DynamicObject apply, boolean isPreOccupy) {
        DynamicObject use = usageOf(bill.getLong("id"), bill.getDataEntityType().getName());
        if (use.getLong("id") == 0) {
            use.set("creditratio", Constants.ONE_HUNDRED);
            use.set("realamt", bill.getBigDecimal("amount"));
        }
        use.set("creditlimit", bill.getDynamicObject("creditlimit"));
        occupy(use, isPreOccupy);
    }

    /** Releases the bill's pre-occupation, or its occupation. */
    public static void cancelCreditLimit(DynamicObject bill, DynamicObject apply, boolean isPreOccupy) {
        DynamicObject use = getCreditUseBill(bill.getLong("id"), bill.getDataEntityType().getName());
        if (use != null) {
            use.set(isPreOccupy ? "preamount" : "amount", BigDecimal.ZERO);
            SaveServiceHelper.save(use);
        }
    }

    public static void returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy,
            BigDecimal amount, Long returnId) {
        DynamicObject use = getCreditUseBill(srcBill.getLong("id"), srcBill.getDataEntityType().getName());
        if (use != null) {
            DynamicObject row = use.getDynamicObjectCollection("returnentry").addNew();
            row.set("e_returnid", returnId);
            row.set("e_returnamt", amount);
            saveReturns(use);
        }
    }

    public static void returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy,
            BigDecimal amount, Long returnId, boolean isReturnAll) {
        returnCreditLimit(bill, srcBill, isPreOccupy, amount, returnId);
    }

    public static void cancelReturnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy,
            BigDecimal amount, Long returnId) {
        DynamicObject use = getCreditUseBill(srcBill.getLong("id"), srcBill.getDataEntityType().getName());
        if (use != null) {
            use.getDynamicObjectCollection("returnentry").removeIf(row -> row.getLong("e_returnid") == returnId);
            saveReturns(use);
        }
    }

    /** The bill's usage record, or null. */
    public static DynamicObject getCreditUseBill(Long billId, String entity) {
        return BusinessDataServiceHelper.loadSingle("cfm_credituse", null, new QFilter[]{
                new QFilter("sourcebillid", "=", billId), new QFilter("sourcetype", "=", entity)});
    }

    /** The bill's usage record, or a new one for the bill. */
    private static DynamicObject usageOf(Long billId, String entity) {
        DynamicObject use = getCreditUseBill(billId, entity);
        if (use == null) {
            use = BusinessDataServiceHelper.newDynamicObject("cfm_credituse");
            use.set("sourcebillid", billId);
            use.set("sourcetype", entity);
        }
        return use;
    }

    private static void occupy(DynamicObject use, boolean isPreOccupy) {
        use.set(isPreOccupy ? "preamount" : "amount", use.get("realamt"));
        use.set(isPreOccupy ? "amount" : "preamount", BigDecimal.ZERO);
        SaveServiceHelper.save(use);
    }

    private static void saveReturns(DynamicObject use) {
        DynamicObjectCollection rows = use.getDynamicObjectCollection("returnentry");
        use.set("returnamt", rows.stream().map(r -> r.getBigDecimal("e_returnamt")).reduce(BigDecimal.ZERO, BigDecimal::add));
        SaveServiceHelper.save(use);
    }
}
