package kd.tmc.gm.common.helper;

import static kd.tmc.gm.common.Records.dec;
import static kd.tmc.gm.common.Records.row;
import static kd.tmc.gm.common.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.gm.common.Records;

class GuaranteeContractHelperTest {

    static DynamicObject use(DynamicObject contract, String status, String srcType, Object srcId, String balance,
            String ratio, String rate) {
        return save("gm_guaranteeuse", "gcontract", contract, "billstatus", status, "gsrcbilltype", srcType,
                "gsrcbillid", srcId, "gdebtbalance", dec(balance), "gratio", dec(ratio), "gexchrate", dec(rate));
    }

    @Test
    void dutyAmountSumsAuditedBalancesAtTheirRates() {
        DynamicObject contract = save("gm_guaranteecontract", "billno", "GC-D");
        use(contract, "C", "cfm_loanbill", 1L, "100", "100", "2");
        use(contract, "C", "cfm_loanbill", 2L, "50", "100", "1");
        use(contract, "B", "cfm_loanbill", 3L, "1000", "100", "1");
        assertEquals(0, dec("250").compareTo(GuaranteeContractHelper.getContractDutyAmt(contract.getLong("id"))));
        assertEquals(0, BigDecimal.ZERO.compareTo(GuaranteeContractHelper.getContractDutyAmt(-1L)));
    }

    @Test
    void dutyAmountExcludingCreditLimitsTakesWhatLettersOfCreditAndLoansStillOwe() {
        DynamicObject contract = save("gm_guaranteecontract", "billno", "GC-X");
        DynamicObject letterOfCredit = save("lc_lettercredit", "amount", dec("1000"), "amountscaleupper", dec("10"));
        save("lc_arrival", "lettercredit", letterOfCredit, "billstatus", "C", "doneamount", dec("300"));
        save("lc_arrival", "lettercredit", letterOfCredit, "billstatus", "B", "doneamount", dec("100"));
        DynamicObject repaid = save("cfm_loanbill", "drawamount", dec("1000"), "loantype", "bl");
        DynamicObject unpaid = save("cfm_loanbill", "drawamount", dec("400"), "loantype", "bl");
        DynamicObject syndicated = save("cfm_loanbill", "drawamount", dec("5000"), "loantype", "sl");
        DynamicObject repayment = Records.create("cfm_repaymentbill", "billstatus", "C");
        row(repayment, "loans", "e_loanbill", repaid, "e_repayamount", dec("300"));
        DynamicObject unaudited = Records.create("cfm_repaymentbill", "billstatus", "B");
        row(unaudited, "loans", "e_loanbill", repaid, "e_repayamount", dec("200"));
        SaveServiceHelper.save(repayment, unaudited);
        DynamicObject paidOff = save("cdm_payablebill", "draftbillstatus", "payoffed");
        DynamicObject open = save("cdm_payablebill", "draftbillstatus", "registered");

        use(contract, "C", "cfm_creditlimit", 9L, "5000", "100", "1");
        use(contract, "C", "creditm_limit_framework", 9L, "5000", "100", "1");
        use(contract, "C", "lc_lettercredit", letterOfCredit.getPkValue(), "999", "60", "2");
        use(contract, "C", "cfm_loanbill_b_l", repaid.getPkValue(), "999", "100", "1");
        use(contract, "C", "cfm_loanbill_b_l", unpaid.getPkValue(), "999", "50", "1");
        use(contract, "C", "cfm_loanbill_b_l", syndicated.getPkValue(), "90", "100", "1");
        use(contract, "C", "cdm_payablebill", paidOff.getPkValue(), "1000", "100", "1");
        use(contract, "C", "cdm_payablebill", open.getPkValue(), "11", "100", "1");
        use(contract, "B", "cfm_loanbill", 9L, "10000", "100", "1");

        // 480 x 2 + 700 + 200 + 90 + 11
        assertEquals(0, dec("1961").compareTo(
                GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit(contract.getLong("id"))));

        DynamicObjectCollection uses = QueryServiceHelper.query("gm_guaranteeuse", "gsrcbilltype,gsrcbillid",
                new QFilter("gcontract", "=", contract.getPkValue()).toArray());
        Map<Long, BigDecimal> loans = GuaranteeContractHelper.getLoanBillMap(uses);
        assertEquals(2, loans.size());
        assertEquals(0, dec("700").compareTo(loans.get(repaid.getLong("id"))));
        assertEquals(0, dec("400").compareTo(loans.get(unpaid.getLong("id"))));
        Map<Long, BigDecimal> lettersOfCredit = GuaranteeContractHelper.getLetterCreditMap(uses);
        assertEquals(0, dec("800").compareTo(lettersOfCredit.get(letterOfCredit.getLong("id"))));
    }

    @Test
    void letterOfGuaranteeComesWithItsContractUsage() {
        DynamicObject contract = save("gm_guaranteecontract", "billno", "GC-L");
        DynamicObject letter = save("gm_letterofguarantee", "billno", "LG-1");
        save("gm_guaranteeuse", "gcontract", contract, "gsrcbillid", letter.getPkValue(), "gcomment", "first",
                "gamount", dec("600"), "gratio", dec("60"), "gexchrate", dec("1.5"));

        DynamicObjectCollection rows = GuaranteeContractHelper.getLetterOfGua(letter.getLong("id"))
                .getDynamicObjectCollection("entry_gcontract");
        assertEquals(1, rows.size());
        assertEquals(contract.getLong("id"), rows.get(0).getDynamicObject("gcontract").getLong("id"));
        assertEquals("first", rows.get(0).getString("gcomment"));
        assertEquals(0, dec("600").compareTo(rows.get(0).getBigDecimal("gamount")));
        assertEquals(0, dec("60").compareTo(rows.get(0).getBigDecimal("gratio")));
        assertEquals(0, dec("1.5").compareTo(rows.get(0).getBigDecimal("gexchrate")));
    }
}
