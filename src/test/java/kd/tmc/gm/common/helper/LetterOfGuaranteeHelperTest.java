package kd.tmc.gm.common.helper;

import static kd.tmc.gm.common.Records.dec;
import static kd.tmc.gm.common.Records.row;
import static kd.tmc.gm.common.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.gm.common.Records;

class LetterOfGuaranteeHelperTest {

    static final DynamicObject ORG = save("bos_org", "name", "applicant");
    static final DynamicObject BANK = save("bd_finorginfo", "name", "bank");
    static final DynamicObject CNY = save("bd_currency", "name", "CNY", "amtprecision", 2);

    static DynamicObject[] uses(Object srcBillId) {
        return BusinessDataServiceHelper.load("gm_guaranteeuse", null, new QFilter("gsrcbillid", "=", srcBillId).toArray());
    }

    static DynamicObject letter(String billStatus, Object... fieldValues) {
        DynamicObject letter = Records.create("gm_letterofguarantee");
        letter.set("id", DBServiceHelper.genGlobalLongId());
        letter.set("billno", "LG-" + letter.getPkValue());
        letter.set("billstatus", billStatus);
        letter.set("applyorg", ORG);
        letter.set("finorginfo", BANK);
        letter.set("currency", CNY);
        letter.set("amount", dec("1000"));
        letter.set("startdate", new Date(1000L));
        letter.set("expiredate", new Date(2000L));
        return Records.fill(letter, fieldValues);
    }

    @Test
    void guaranteeUsageFollowsTheContractEntries() {
        DynamicObject first = save("gm_guaranteecontract", "billno", "GC-S1");
        DynamicObject second = save("gm_guaranteecontract", "billno", "GC-S2");
        DynamicObject letter = letter("A");
        row(letter, "entry_gcontract", "gcontract", first, "gratio", dec("60"), "gamount", dec("600"), "gexchrate", BigDecimal.ONE);
        row(letter, "entry_gcontract", "gcontract", second, "gratio", dec("40"), "gamount", dec("400"), "gexchrate", BigDecimal.ONE);
        LetterOfGuaranteeHelper.saveGuaranteeUse(new DynamicObject[]{letter});

        DynamicObject[] saved = uses(letter.getPkValue());
        assertEquals(2, saved.length);
        assertEquals(0, dec("400").compareTo(saved[1].getBigDecimal("gdebtamount")));
        assertEquals(ORG.getLong("id"), saved[1].getLong("gdebtorg"));
        assertEquals("applicant", saved[1].getString("gdebtorgtext"));
        assertEquals(CNY.getLong("id"), saved[1].getLong("gdebtcurrency"));
        assertEquals("bank", saved[1].getString("gcparty"));
        assertEquals(new Date(2000L), saved[1].getDate("gdebtenddate"));
        assertEquals(0, dec("1000").compareTo(saved[1].getBigDecimal("gsrcbillbizamount")));
        assertEquals(letter.getString("billno"), saved[1].getString("gsrcbillno"));
        assertEquals("gm_letterofguarantee", saved[1].getString("gsrcbilltype"));

        letter.getDynamicObjectCollection("entry_gcontract").clear();
        LetterOfGuaranteeHelper.saveGuaranteeUse(new DynamicObject[]{letter});
        assertEquals(0, uses(letter.getPkValue()).length);
    }

    @Test
    void guaranteeUsageFromTheCreditLimitSplitsTheAmountByRatio() {
        DynamicObject creditLimit = save("cfm_creditlimit", "number", "CL-G");
        DynamicObject contract = save("gm_guaranteecontract", "billno", "GC-C", "currency", CNY);
        for (String ratio : new String[]{"33.33", "33.33", "33.34"}) {
            save("gm_guaranteeuse", "gcontract", contract, "gsrcbillid", creditLimit.getPkValue(), "gratio", dec(ratio),
                    "gexchrate", BigDecimal.ONE);
        }
        DynamicObject submitted = letter("B", "creditlimit", creditLimit, "amount", dec("10.00"));
        DynamicObject saved = letter("A", "creditlimit", creditLimit);
        DynamicObject withoutLimit = letter("B");
        SaveServiceHelper.save(submitted, saved, withoutLimit);

        LetterOfGuaranteeHelper.createGuaranteeUseByCredit(submitted);
        LetterOfGuaranteeHelper.createGuaranteeUseByCredit(saved);
        LetterOfGuaranteeHelper.createGuaranteeUseByCredit(withoutLimit);

        DynamicObject[] created = uses(submitted.getPkValue());
        String[] debts = {"3.33", "3.33", "3.34"};
        for (int i = 0; i < 3; i++) {
            assertEquals(dec("3.33"), created[i].getBigDecimal("gamount"));
            assertEquals(0, dec(debts[i]).compareTo(created[i].getBigDecimal("gdebtamount")));
            assertEquals("C", created[i].getString("billstatus"));
            assertEquals(CNY.getLong("id"), created[i].getLong("gcurrency"));
        }
        assertEquals("", uses(saved.getPkValue())[0].getString("billstatus"));
        assertEquals(0, uses(withoutLimit.getPkValue()).length);
    }
}
