/*
 * Creates two guarantee contracts in status registed and records a usage of each for the same
 * source bill. It saves that usage, confirms it, then reloads each contract and prints its stored
 * status and duty amount. Saving has to come before confirming, because confirmation is asked for
 * by source bill id and works on usage that is already stored.
 */
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.gm.common.helper.DebtRegisterUseHelper;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;

/**
 * Does a plug-in's part: a source bill of 50000 uses two guarantee contracts at 60 and 40 percent;
 * the usage is saved and confirmed, then each contract's status and duty amount are printed.
 */
public class GuaranteeUseExample {

    public static void main(String[] args) {
        String[] billNos = {"GC-001", "GC-002"};
        BigDecimal[] ratios = {new BigDecimal("60"), new BigDecimal("40")};
        BigDecimal[] rates = {BigDecimal.ONE, new BigDecimal("7.1")};
        List<DynamicObject> contracts = new ArrayList<>();
        List<GuaranteeUseBean> uses = new ArrayList<>();
        for (int i = 0; i < billNos.length; i++) {
            DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("gm_guaranteecontract");
            contract.set("billno", billNos[i]);
            contract.set("bizstatus", "registed");
            SaveServiceHelper.save(contract);
            contracts.add(contract);

            GuaranteeUseBean use = new GuaranteeUseBean();
            // Both usages share source bill 9001, so the single id passed to confirmGuaranteeUse
            // covers both of them.
            use.setSrcBillId(9001L);
            use.setSrcBillNo("LOAN-9001");
            use.setSrcBillType("cfm_loanbill_b_l");
            use.setgContractId(contract.getLong("id"));
            use.setBizAmount(new BigDecimal("50000"));
            // The ratio is a percentage of the bill amount. The helper tests show 60 of 50000
            // giving a stored debt amount and balance of 30000, and 40 giving 20000.
            use.setgRatio(ratios[i]);
            use.setExchrate(rates[i]);
            uses.add(use);
        }
        DebtRegisterUseHelper.saveGuaranteeUse(uses);
        DebtRegisterUseHelper.confirmGuaranteeUse(Collections.singletonList(9001L));

        for (DynamicObject contract : contracts) {
            // Reloads because confirming changes the stored contract, and a registed one becomes
            // doing. The object kept in the list still holds the status it was saved with.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "gm_guaranteecontract");
            System.out.println(stored.getString("billno") + " status=" + stored.getString("bizstatus")
                    + " dutyAmount=" + GuaranteeContractHelper.getContractDutyAmt(contract.getLong("id")).toPlainString());
        }
    }
}
