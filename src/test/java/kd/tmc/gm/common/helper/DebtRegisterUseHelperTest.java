/*
 * Drives DebtRegisterUseHelper through a source bill's usage life cycle: save, confirm and cancel,
 * returns and their cancellation, and delete. After each step it reads the stored gm_guaranteeuse
 * rows back by source bill id. Each test takes a fresh global id as its source bill, so no test
 * sees another's usage. The bean and giveBack builders fill every field that the checks read.
 */
package kd.tmc.gm.common.helper;

import static kd.tmc.gm.common.Records.assertAmount;
import static kd.tmc.gm.common.Records.assertFields;
import static kd.tmc.gm.common.Records.dec;
import static kd.tmc.gm.common.Records.reload;
import static kd.tmc.gm.common.Records.save;
import static kd.tmc.gm.common.Records.uses;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;

class DebtRegisterUseHelperTest {

    /**
     * These are saved once when the class loads and shared by every bean, so the reference checks
     * compare against their ids.
     */
    static final DynamicObject ORG = save("bos_org", "name", "org 7");
    static final DynamicObject CURRENCY = save("bd_currency", "name", "CNY");

    /**
     * gAmount is fixed at 9 while amount and ratio vary. The stored debt amount is the amount
     * times the ratio over 100.
     */
    static GuaranteeUseBean bean(long srcBillId, DynamicObject contract, String amount, String ratio) {
        GuaranteeUseBean use = new GuaranteeUseBean();
        use.setSrcBillId(srcBillId);
        use.setSrcBillNo("SRC-" + srcBillId);
        use.setSrcBillType("cfm_loanbill_b_l");
        use.setgContractId(contract.getLong("id"));
        use.setComment("for " + ratio);
        use.setBizAmount(dec(amount));
        use.setgAmount(dec("9"));
        use.setgRatio(dec(ratio));
        use.setExchrate(BigDecimal.ONE);
        use.setDebtOrgId(ORG.getLong("id"));
        use.setDebtOrgText("org 7");
        use.setDebtCurrencyId(CURRENCY.getLong("id"));
        use.setCparty("bank");
        use.setDebtStartDate(new Date(1000L));
        use.setDebtEndDate(new Date(2000L));
        return use;
    }

    static DynamicObject contract(String bizStatus) {
        return save("gm_guaranteecontract", "bizstatus", bizStatus, "billno", "GC-" + bizStatus);
    }

    @Test
    void saveWritesEveryFieldAndReplacesTheSourceBillsUsage() {
        long src = DBServiceHelper.genGlobalLongId();
        DynamicObject first = contract("registed");
        DynamicObject second = contract("registed");
        List<GuaranteeUseBean> beans = Arrays.asList(bean(src, first, "50000", "60"), bean(src, second, "50000", "40"));
        DebtRegisterUseHelper.saveGuaranteeUse(beans);
        // Saving the same beans twice still leaves two rows, so a save replaces the source bill's
        // earlier usage instead of adding to it.
        DebtRegisterUseHelper.saveGuaranteeUse(beans);

        DynamicObject[] saved = uses(src);
        assertEquals(2, saved.length);
        // 50000 at 60 percent gives 30000, and a new usage's balance starts equal to its debt
        // amount.
        assertFields(saved[0], "gdebtamount", "30000", "gdebtbalance", "30000");
        // Where the expected value is a long, it is compared with the reference's id.
        assertFields(saved[1], "gdebtamount", "20000", "gdebtbalance", "20000", "gcontract", second.getLong("id"),
                "gcomment", "for 40", "gamount", "9", "gsrcbillbizamount", "50000", "gexchrate", "1",
                "gdebtorg", ORG.getLong("id"), "gdebtorgtext", "org 7", "gdebtcurrency", CURRENCY.getLong("id"),
                "gcparty", "bank", "gdebtstartdate", new Date(1000L), "gdebtenddate", new Date(2000L),
                "gsrcbillno", "SRC-" + src, "gsrcbilltype", "cfm_loanbill_b_l");
    }

    @Test
    void confirmAndCancelDeriveTheContractsStatus() {
        long src = DBServiceHelper.genGlobalLongId();
        DynamicObject registered = contract("registed");
        DynamicObject closed = contract("closed");
        DynamicObject changing = contract("changing");
        // The three contracts start in different states, so the checks show which states
        // confirmation changes.
        DebtRegisterUseHelper.saveGuaranteeUse(Arrays.asList(bean(src, registered, "100", "50"),
                bean(src, closed, "100", "30"), bean(src, changing, "100", "20")));

        DebtRegisterUseHelper.confirmGuaranteeUse(Collections.singletonList(src));
        assertEquals("C", uses(src)[0].getString("billstatus"));
        // Only the registed contract moves, to doing; closed and changing stay as they were.
        // Cancelling then takes doing back to registed.
        assertEquals("doing", reload(registered).getString("bizstatus"));
        assertEquals("closed", reload(closed).getString("bizstatus"));
        assertEquals("changing", reload(changing).getString("bizstatus"));

        DebtRegisterUseHelper.cancelGuaranteeUse(Collections.singletonList(src));
        assertEquals("B", uses(src)[0].getString("billstatus"));
        assertEquals("registed", reload(registered).getString("bizstatus"));
        assertEquals("closed", reload(closed).getString("bizstatus"));
    }

    /**
     * bizBillId names the source bill whose usage is being returned. returnBillId is the key by
     * which a repeated return replaces an earlier one.
     */
    static GuaranteeUseReturnBean giveBack(long src, long returnBill, String amount) {
        GuaranteeUseReturnBean ret = new GuaranteeUseReturnBean();
        ret.setBizBillId(src);
        ret.setReturnBillId(returnBill);
        ret.setReturnBillType("cfm_repaymentbill");
        ret.setReturnAmount(dec(amount));
        return ret;
    }

    static BigDecimal balance(long src) {
        return uses(src)[0].getBigDecimal("gdebtbalance");
    }

    @Test
    void returnsLowerTheBalanceOncePerReturnBillAndNeverBelowZero() {
        long src = DBServiceHelper.genGlobalLongId();
        DebtRegisterUseHelper.saveGuaranteeUse(Collections.singletonList(bean(src, contract("registed"), "1000", "100")));
        long r1 = DBServiceHelper.genGlobalLongId();
        long r2 = DBServiceHelper.genGlobalLongId();

        // 1000 at 100 percent, less 300 returned, leaves 700. Repeating the same return bill
        // replaces its amount rather than adding to it, so the balance stays at 700.
        DebtRegisterUseHelper.returnGuaranteeUse(Collections.singletonList(giveBack(src, r1, "300")));
        assertAmount("700", balance(src));
        DebtRegisterUseHelper.returnGuaranteeUse(Collections.singletonList(giveBack(src, r1, "300")));
        assertAmount("700", balance(src));

        // r1 now counts 700 and r2 500, which is 1200 in all against 1000, so the balance stops at
        // 0. The return for source -1 matches no usage and changes nothing.
        DebtRegisterUseHelper.returnGuaranteeUse(Arrays.asList(giveBack(src, r1, "700"), giveBack(src, r2, "500"),
                giveBack(-1L, r2, "1")));
        assertAmount("0", balance(src));
        // Returns lower only the balance, never the debt amount.
        assertAmount("1000", uses(src)[0].getBigDecimal("gdebtamount"));

        // Cancelling r1 removes its row, leaving only r2's 500 returned, so 1000 less 500 gives
        // 500.
        DebtRegisterUseHelper.cancelReturnGuaranteeUse(Collections.singletonList(giveBack(src, r1, "700")));
        assertAmount("500", balance(src));
        assertEquals(1, uses(src)[0].getDynamicObjectCollection("return_entry").size());
    }

    @Test
    void deleteRemovesTheSourceBillsUsage() {
        long src = DBServiceHelper.genGlobalLongId();
        DebtRegisterUseHelper.saveGuaranteeUse(Collections.singletonList(bean(src, contract("registed"), "10", "100")));
        // An empty id list deletes nothing.
        DebtRegisterUseHelper.deleteGuaranteeUse(Collections.emptyList());
        assertEquals(1, uses(src).length);
        DebtRegisterUseHelper.deleteGuaranteeUse(Collections.singletonList(src));
        assertEquals(0, uses(src).length);
    }
}
