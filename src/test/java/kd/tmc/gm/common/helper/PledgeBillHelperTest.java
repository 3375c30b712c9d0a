/*
 * Tests the pledge-bill helper in three areas: the warning built when selected pledge bills are
 * still referenced by open guarantee contracts, the pledged status set on and taken back from
 * deposits and finance subscriptions, and the values filled into imported pledge bills from their
 * source records. The pledgeOf factory builds an unsaved pledge bill whose pledge type's source
 * decides which entity its pledgeno points into. Status helpers only append changed records to the
 * caller's list, which is why the test reloads a deposit to show the stored status is untouched.
 */
package kd.tmc.gm.common.helper;

import static kd.tmc.gm.common.Records.create;
import static kd.tmc.gm.common.Records.assertFields;
import static kd.tmc.gm.common.Records.dec;
import static kd.tmc.gm.common.Records.reload;
import static kd.tmc.gm.common.Records.row;
import static kd.tmc.gm.common.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.gm.common.bean.BillIdAndBillNo;

class PledgeBillHelperTest {

    /**
     * pledgeno holds the pledged record's key, and the holder text names no existing customer.
     */
    static DynamicObject pledgeOf(String source, DynamicObject pledged) {
        return create("gm_pledgebill", "pledgetypeid", save("gm_pledgetype", "source", source), "pledgeno", pledged.getPkValue(),
                "realright", "bd_customer", "realrightpersontext", "Unknown Holder");
    }

    @Test
    void openContractsBehindPledgeBillsAreNamedOnce() {
        DynamicObject referenced = save("gm_pledgebill", "billno", "PB-OPEN");
        DynamicObject closedOnly = save("gm_pledgebill", "billno", "PB-CLOSED");
        DynamicObject open = create("gm_guaranteecontract", "billno", "GC-OPEN", "bizstatus", "doing");
        // The open contract references PB-OPEN twice, and the message must still name it only
        // once.
        row(open, "morentity", "m_pleg", referenced);
        row(open, "morentity", "m_pleg", referenced);
        DynamicObject closed = create("gm_guaranteecontract", "billno", "GC-CLOSED", "bizstatus", "closed");
        // PB-CLOSED is referenced only by a closed contract, in the other entry, so it must not be
        // reported.
        row(closed, "pletgageentity", "p_pleg", closedOnly);
        SaveServiceHelper.save(open, closed);

        BillIdAndBillNo first = new BillIdAndBillNo(referenced.getLong("id"), "PB-OPEN");
        BillIdAndBillNo second = new BillIdAndBillNo(closedOnly.getLong("id"), "PB-CLOSED");
        assertEquals("当前选择的抵质押物单“PB-OPEN”关联的担保单“GC-OPEN”还未关闭。是否继续？",
                PledgeBillHelper.checkGcByPledgeBill(new HashSet<>(java.util.Arrays.asList(first, second))));
        // With no open contract behind the selection the result is an empty string, not null.
        assertEquals("", PledgeBillHelper.checkGcByPledgeBill(Collections.singleton(second)));
    }

    @Test
    void pledgedStatusOfDepositsAndFinanceProductsIsSetAndUndone() {
        DynamicObject deposit = save("cim_deposit", "bizstatus", "subscribe_done");
        List<DynamicObject> changed = new ArrayList<>();
        PledgeBillHelper.getUpdateDepositBizStatus(pledgeOf("deposit_management", deposit), changed);
        // The changed record is appended with pledge_ing, but the stored deposit keeps
        // subscribe_done until the caller saves the list.
        assertEquals("pledge_ing", changed.get(0).getString("bizstatus"));
        assertEquals("subscribe_done", reload(deposit).getString("bizstatus"));

        DynamicObject finance = save("cim_finsubscribe", "finservicestatus", "subscribe_done");
        PledgeBillHelper.getUpdateDepositBizStatus(pledgeOf("investment_finance", finance), changed);
        // A fixed-asset source adds nothing, so the list holds only the deposit and the
        // subscription.
        PledgeBillHelper.getUpdateDepositBizStatus(pledgeOf("fixed_assets", finance), changed);
        assertEquals(2, changed.size());
        // Finance subscriptions carry the status in finservicestatus instead of bizstatus.
        assertEquals("pledge_ing", changed.get(1).getString("finservicestatus"));

        changed.clear();
        DynamicObject whole = save("cim_deposit", "bizstatus", "pledge_ing");
        // This subscription has 500 redeemed, which is why undoing its pledge gives subscribe_part
        // instead of subscribe_done.
        DynamicObject part = save("cim_finsubscribe", "finservicestatus", "pledge_ing", "redeemamount", dec("500"));
        PledgeBillHelper.getBackDepositBizStatus(pledgeOf("deposit_management", whole), changed);
        PledgeBillHelper.getBackDepositBizStatus(pledgeOf("investment_finance", part), changed);
        // This deposit was never stored as pledged, so undoing adds nothing and the count stays 2.
        PledgeBillHelper.getBackDepositBizStatus(pledgeOf("deposit_management", deposit), changed);
        assertEquals(2, changed.size());
        assertEquals("subscribe_done", changed.get(0).getString("bizstatus"));
        assertEquals("subscribe_part", changed.get(1).getString("finservicestatus"));
    }

    @Test
    void importedPledgeBillsTakeTheirHolderAndTheirSourcesValues() {
        DynamicObject holder = save("bos_org", "name", "Holder Org");
        DynamicObject variety = save("cim_investvarieties", "name", "term deposit");
        DynamicObject deposit = save("cim_deposit", "investvarieties", variety, "surplusamount", dec("800"),
                "intdate", new Date(1000L), "expiredate", new Date(2000L));
        DynamicObject byAmount = save("cim_finsubscribe", "redeemway", "amount_redeem", "surplusamount", dec("600"));
        DynamicObject byCopies = save("cim_finsubscribe", "redeemway", "copies_redeem", "surpluscopies", dec("1000"),
                "iopv", dec("1.05"));
        DynamicObject fromDeposit = pledgeOf("deposit_management", deposit);
        // With an org holder the text "Holder Org" is resolved to the org saved under that name.
        fromDeposit.set("realright", "org");
        fromDeposit.set("realrightpersontext", "Holder Org");
        DynamicObject fixed = pledgeOf("fixed_assets", deposit);
        fixed.set("pledgetextno", "FA-7");

        DynamicObject[] bills = {fromDeposit, pledgeOf("investment_finance", byAmount), pledgeOf("investment_finance", byCopies), fixed,
                pledgeOf("deposit_management", holder), pledgeOf("investment_finance", holder)};
        PledgeBillHelper.handlePledgeBillImport(bills);

        // Name, values and dates all come from the deposit: variety name, surplus amount 800,
        // interest and expiry dates.
        assertFields(fromDeposit, "realrightpersonid", holder.getLong("id"), "pledgename", "term deposit",
                "originalvalue", "800", "initialappraisedvalue", "800", "begindate", new Date(1000L), "enddate", new Date(2000L));
        assertFields(bills[1], "originalvalue", "600", "initialappraisedvalue", "600");
        // Redeemed by copies, the value is surplus copies × unit value: 1000 × 1.05 = 1050.
        assertFields(bills[2], "originalvalue", "1050", "initialappraisedvalue", "1050");
        // A fixed asset takes its name from pledgetextno, and a customer holder text that matches
        // no record leaves the holder id 0.
        assertFields(fixed, "pledgename", "FA-7", "realrightpersonid", 0L);
    }
}
