/*
 * Checks GuaranteeContractHelper against records saved in the store. It covers duty amounts worked
 * out from a contract's audited usage, the maps of what loans and letters of credit still owe, and
 * loading a letter of guarantee. It also covers entry clearing by guarantee way, pledge write-back
 * with its refusals and lock, pledge value checks, credit-guarantee flags and the header's
 * guarantor fields. The use builder stores one usage row with the given status, source, balance,
 * ratio and rate.
 */
package kd.tmc.gm.common.helper;

import static kd.tmc.gm.common.Records.assertAmount;
import static kd.tmc.gm.common.Records.assertFields;
import static kd.tmc.gm.common.Records.dec;
import static kd.tmc.gm.common.Records.row;
import static kd.tmc.gm.common.Records.save;
import static kd.tmc.gm.common.Records.create;
import static kd.tmc.gm.common.Records.reload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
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
        // Audited usage counts its balance times its rate: 100 × 2 + 50 × 1 = 250. The row with
        // status B is left out.
        use(contract, "C", "cfm_loanbill", 1L, "100", "100", "2");
        use(contract, "C", "cfm_loanbill", 2L, "50", "100", "1");
        use(contract, "B", "cfm_loanbill", 3L, "1000", "100", "1");
        assertAmount("250", GuaranteeContractHelper.getContractDutyAmt(contract.getLong("id")));
        // An unknown contract gives zero, not null.
        assertAmount("0", GuaranteeContractHelper.getContractDutyAmt(-1L));
    }

    @Test
    void dutyAmountExcludingCreditLimitsTakesWhatLettersOfCreditAndLoansStillOwe() {
        DynamicObject contract = save("gm_guaranteecontract", "billno", "GC-X");
        // The letter of credit map's 800 matches 1000 raised by 10 percent to 1100, less the
        // audited arrival of 300. The unaudited arrival of 100 is not taken off.
        DynamicObject letterOfCredit = save("lc_lettercredit", "amount", dec("1000"), "amountscaleupper", dec("10"));
        save("lc_arrival", "lettercredit", letterOfCredit, "billstatus", "C", "doneamount", dec("300"));
        save("lc_arrival", "lettercredit", letterOfCredit, "billstatus", "B", "doneamount", dec("100"));
        // The bl loans count their draw amount less audited repayment. The sl loan counts its
        // usage balance of 90 instead of its draw amount.
        DynamicObject repaid = save("cfm_loanbill", "drawamount", dec("1000"), "loantype", "bl");
        DynamicObject unpaid = save("cfm_loanbill", "drawamount", dec("400"), "loantype", "bl");
        DynamicObject syndicated = save("cfm_loanbill", "drawamount", dec("5000"), "loantype", "sl");
        // The audited repayment of 300 leaves 700 owed on the repaid loan, and the unaudited 200
        // is not taken off.
        DynamicObject repayment = Records.create("cfm_repaymentbill", "billstatus", "C");
        row(repayment, "loans", "e_loanbill", repaid, "e_repayamount", dec("300"));
        DynamicObject unaudited = Records.create("cfm_repaymentbill", "billstatus", "B");
        row(unaudited, "loans", "e_loanbill", repaid, "e_repayamount", dec("200"));
        SaveServiceHelper.save(repayment, unaudited);
        // The paid-off payable bill adds nothing, while the open one adds its usage balance of 11.
        DynamicObject paidOff = save("cdm_payablebill", "draftbillstatus", "payoffed");
        DynamicObject open = save("cdm_payablebill", "draftbillstatus", "registered");

        // Both credit-limit source types are left out even though their usage is audited.
        use(contract, "C", "cfm_creditlimit", 9L, "5000", "100", "1");
        use(contract, "C", "creditm_limit_framework", 9L, "5000", "100", "1");
        // 800 owed × 60 percent × rate 2 = 960. The balance of 999 is not what counts for this
        // source.
        use(contract, "C", "lc_lettercredit", letterOfCredit.getPkValue(), "999", "60", "2");
        use(contract, "C", "cfm_loanbill_b_l", repaid.getPkValue(), "999", "100", "1");
        // 400 owed at 50 percent gives 200.
        use(contract, "C", "cfm_loanbill_b_l", unpaid.getPkValue(), "999", "50", "1");
        use(contract, "C", "cfm_loanbill_b_l", syndicated.getPkValue(), "90", "100", "1");
        use(contract, "C", "cdm_payablebill", paidOff.getPkValue(), "1000", "100", "1");
        use(contract, "C", "cdm_payablebill", open.getPkValue(), "11", "100", "1");
        // Usage in status B is left out whatever its balance.
        use(contract, "B", "cfm_loanbill", 9L, "10000", "100", "1");

        // 480 x 2 + 700 + 200 + 90 + 11
        assertAmount("1961",
                GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit(contract.getLong("id")));

        // Only source type and id are queried, and the two map builders work from these alone.
        DynamicObjectCollection uses = QueryServiceHelper.query("gm_guaranteeuse", "gsrcbilltype,gsrcbillid",
                new QFilter("gcontract", "=", contract.getPkValue()).toArray());
        Map<Long, BigDecimal> loans = GuaranteeContractHelper.getLoanBillMap(uses);
        // The sl loan shares the source type but is not in the map. Only the two bl loans are
        // there, keyed by loan id.
        assertEquals(2, loans.size());
        assertAmount("700", loans.get(repaid.getLong("id")));
        assertAmount("400", loans.get(unpaid.getLong("id")));
        Map<Long, BigDecimal> lettersOfCredit = GuaranteeContractHelper.getLetterCreditMap(uses);
        assertAmount("800", lettersOfCredit.get(letterOfCredit.getLong("id")));
    }

    @Test
    void letterOfGuaranteeComesWithItsContractUsage() {
        DynamicObject contract = save("gm_guaranteecontract", "billno", "GC-L");
        DynamicObject letter = save("gm_letterofguarantee", "billno", "LG-1");
        // The usage points at the letter only through gsrcbillid. Its comment, amount, ratio and
        // rate come back as a row of entry_gcontract on the loaded letter.
        save("gm_guaranteeuse", "gcontract", contract, "gsrcbillid", letter.getPkValue(), "gcomment", "first",
                "gamount", dec("600"), "gratio", dec("60"), "gexchrate", dec("1.5"));

        DynamicObjectCollection rows = GuaranteeContractHelper.getLetterOfGua(letter.getLong("id"))
                .getDynamicObjectCollection("entry_gcontract");
        assertEquals(1, rows.size());
        assertFields(rows.get(0), "gcontract", contract.getLong("id"), "gcomment", "first", "gamount", "600",
                "gratio", "60", "gexchrate", "1.5");
    }

    @Test
    void entriesThatTheWayExcludesAreDropped() {
        // The way is just ensure, so of the four entries only ensureentity keeps its row.
        DynamicObject contract = create("gm_guaranteecontract", "guaranteeway", "ensure");
        for (String entry : new String[]{"ensureentity", "ensureamtentity", "morentity", "pletgageentity"}) {
            Records.row(contract, entry);
        }
        GuaranteeContractHelper.handleEntryByWay(contract);
        assertEquals(1, contract.getDynamicObjectCollection("ensureentity").size());
        assertTrue(contract.getDynamicObjectCollection("ensureamtentity").isEmpty());
        assertTrue(contract.getDynamicObjectCollection("morentity").isEmpty());
        assertTrue(contract.getDynamicObjectCollection("pletgageentity").isEmpty());
    }

    /**
     * Total 300, pledge value 700 and appraised value 1200 are the figures that the write-back
     * tests trace.
     */
    static DynamicObject pledgeBill(String billStatus, String pledgeStatus) {
        return save("gm_pledgebill", "billno", "PB-" + pledgeStatus, "billstatus", billStatus, "pledgestatus", pledgeStatus,
                "totalpledgevalue", dec("300"), "pledgevalue", dec("700"), "currentappraisedvalue", dec("1200"),
                "begindate", new Date(5000L), "enddate", new Date(6000L));
    }

    /**
     * One morentity row ties the pledge bill to an amount. The contract's dates, 1000 and 9000,
     * are the ones the write-back copies onto the bill.
     */
    static DynamicObject pledging(DynamicObject pledgeBill, String amount) {
        DynamicObject contract = create("gm_guaranteecontract", "begindate", new Date(1000L), "enddate", new Date(9000L));
        Records.row(contract, "morentity", "m_pleg", pledgeBill, "m_amount", dec(amount));
        return contract;
    }

    @Test
    void pledgeValuesAreWrittenBackAndCancelled() {
        DynamicObject pledgeBill = pledgeBill("C", "pledging");
        // Pledging 200 adds to the total (300 + 200 = 500) and takes from the pledge value (700 −
        // 200 = 500). The rate becomes 500 / 1200 ≈ 41.7, stored as 42, and the bill takes the
        // contract's dates.
        GuaranteeContractHelper.pledgebillWriteBack(pledging(pledgeBill, "200"), false);
        assertFields(reload(pledgeBill), "totalpledgevalue", "500", "pledgevalue", "500", "pledgerate", "42",
                "pledgestatus", "pledging", "begindate", new Date(1000L), "enddate", new Date(9000L));

        // Cancelling 200 reverses this: the total goes back to 300 and the pledge value back to
        // 700.
        GuaranteeContractHelper.pledgebillWriteBack(pledging(pledgeBill, "200"), true);
        assertFields(reload(pledgeBill), "totalpledgevalue", "300", "pledgevalue", "700", "pledgestatus", "pledging");
        // Cancelling the remaining 300 brings the total to 0, and the status becomes
        // releasepledge.
        GuaranteeContractHelper.pledgebillWriteBack(pledging(pledgeBill, "300"), true);
        assertFields(reload(pledgeBill), "totalpledgevalue", "0", "pledgestatus", "releasepledge", "enddate", new Date(9000L));
    }

    @Test
    void pledgeWriteBackRefusesWhatItMayNotChange() {
        DynamicObject locked = pledgeBill("C", "pledging");
        // Holding the mutex under OPERNAME makes the write-back refuse this bill as being updated.
        MutexServiceHelper.request(locked.getString("id"), "gm_pledgebill", GuaranteeContractHelper.OPERNAME);
        // Each case pledges or cancels 400. A cancelled bill, an unaudited bill, a locked bill,
        // and cancelling 400 from a total of 300 are each refused with their own message.
        Object[][] cases = {{pledgeBill("C", "cancelpledge"), false, "抵质押物已被注销。"},
                {pledgeBill("B", "pledging"), false, "抵质押物单据状态非已审核。"},
                {locked, false, "抵质押物PB-pledging正在被更新, 请稍后重试。"},
                {pledgeBill("C", "pledging"), true, "抵质押物PB-pledging的累计抵押价值小于当前撤销担保抵押价值。"}};
        for (Object[] given : cases) {
            assertEquals(given[2], assertThrows(KDBizException.class, () -> GuaranteeContractHelper
                    .pledgebillWriteBack(pledging((DynamicObject) given[0], "400"), (Boolean) given[1])).getMessage());
        }
        MutexServiceHelper.release(locked.getString("id"), "gm_pledgebill", GuaranteeContractHelper.OPERNAME);
        DynamicObject cancelTooMuch = (DynamicObject) cases[3][0];
        // The refused cancellation leaves no lock behind, so a new request on that bill succeeds.
        assertTrue(MutexServiceHelper.request(cancelTooMuch.getString("id"), "gm_pledgebill", GuaranteeContractHelper.OPERNAME));
    }

    @Test
    void pledgeAmountIsCheckedAgainstTheAvailableValue() {
        // The arguments are the available value, the requested amount and the bill number. Zero
        // available gives one message, 100 against 101 gives another, and an equal amount passes.
        assertEquals(Collections.singletonList("抵质押物无可抵押价值。"),
                GuaranteeContractHelper.checkPleValue(BigDecimal.ZERO, BigDecimal.ZERO, "PB-1"));
        assertEquals(Collections.singletonList("抵质押物PB-1的可抵押价值小于当前抵押价值。"),
                GuaranteeContractHelper.checkPleValue(dec("100"), dec("101"), "PB-1"));
        assertTrue(GuaranteeContractHelper.checkPleValue(dec("100"), dec("100"), "PB-1").isEmpty());
    }

    @Test
    void contractsMapToTheirProductsCreditGuaranteeFlag() {
        DynamicObject credit = save("gm_guaranteecontract", "guarantee", save("cfm_financingvarieties", "creditguarantee", true));
        DynamicObject other = save("gm_guaranteecontract", "guarantee", save("cfm_financingvarieties", "creditguarantee", false));
        // The unknown id -1 gets no entry, so the map holds just the two saved contracts, each
        // with its product's creditguarantee flag.
        Map<Long, Boolean> flags = GuaranteeContractHelper.getExtCreditGuarantee(
                new HashSet<>(Arrays.asList(credit.getLong("id"), other.getLong("id"), -1L)));
        assertEquals(2, flags.size());
        assertTrue(flags.get(credit.getLong("id")));
        assertFalse(flags.get(other.getLong("id")));
    }

    @Test
    void headerTakesTheFirstGuarantorAndGuaranteedParty() {
        DynamicObject contract = create("gm_guaranteecontract");
        Records.row(contract, "entry_guaranteeorg", "a_guaranteetype", "bd_customer", "a_guaranteeorg", 11L, "a_guaranteeorgtext", "first");
        Records.row(contract, "entry_guaranteeorg", "a_guaranteetype", "bd_supplier", "a_guaranteeorg", 12L, "a_guaranteeorgtext", "second");
        Records.row(contract, "entry_guaranteedorg", "b_reguaranteetype", "bos_org", "b_guaranteedorg", 13L, "b_guaranteedorgtext", "only");
        DynamicObject empty = create("gm_guaranteecontract", "guaranteetype", "bd_customer", "guaranteeorg", 5L);
        // The header copies the first guarantor row, and its text gains ... since a second row
        // exists. The single guaranteed row's text is copied as it is.
        GuaranteeContractHelper.updateGuaranteeType(new DynamicObject[]{contract, empty});

        assertFields(contract, "guaranteetype", "bd_customer", "guaranteeorg", 11L, "guaranteeorgtext", "first...",
                "reguaranteetype", "bos_org", "guaranteedorg", 13L, "guaranteedorgtext", "only");
        // A contract with no rows has its preset guarantor fields cleared: types and text become
        // null and ids become 0.
        assertFields(empty, "guaranteetype", null, "guaranteeorg", 0L, "guaranteeorgtext", null, "reguaranteetype", null,
                "guaranteedorg", 0L, "guaranteedorgtext", null);
    }
}
