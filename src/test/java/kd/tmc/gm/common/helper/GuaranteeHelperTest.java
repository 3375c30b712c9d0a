/*
 * Checks GuaranteeHelper against records saved in the store. It covers which contracts are in use,
 * an org's currency, copying from an apply to a contract, and filling a guarantor id from its
 * name.
 */
package kd.tmc.gm.common.helper;

import static kd.tmc.gm.common.Records.create;
import static kd.tmc.gm.common.Records.assertAmount;
import static kd.tmc.gm.common.Records.dec;
import static kd.tmc.gm.common.Records.row;
import static kd.tmc.gm.common.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GuaranteeHelperTest {

    @Test
    void contractsInUseAreThoseWithAnAuditedRecord() {
        DynamicObject used = save("gm_guaranteecontract", "billno", "GC-U1");
        DynamicObject submitted = save("gm_guaranteecontract", "billno", "GC-U2");
        DynamicObject unused = save("gm_guaranteecontract", "billno", "GC-U3");
        // Two audited usages of one contract yield its id once. The contract with only a submitted
        // usage and the unused one are absent.
        save("gm_guaranteeuse", "gcontract", used, "billstatus", "C");
        save("gm_guaranteeuse", "gcontract", used, "billstatus", "C");
        save("gm_guaranteeuse", "gcontract", submitted, "billstatus", "B");
        assertEquals(Collections.singleton(used.getLong("id")), GuaranteeHelper.getContractUseIds(
                Arrays.asList(used.getLong("id"), submitted.getLong("id"), unused.getLong("id"))));
    }

    @Test
    void currencyOfAnOrgComesFromItsFirstSourceThatHasOne() {
        DynamicObject standard = save("bd_currency", "name", "standard");
        DynamicObject book = save("bd_currency", "name", "book");
        DynamicObject company = save("bd_currency", "name", "company");
        DynamicObject withStatus = save("bos_org", "name", "with status");
        DynamicObject withBook = save("bos_org", "name", "with book");
        DynamicObject parent = save("bos_org", "name", "parent company");
        DynamicObject withCompany = save("bos_org", "name", "with company", "company", parent);
        // Each org gets its currency from a different source: a system status record, an account
        // book, or the accounting info of its company.
        save("fbd_systemstatus", "org", withStatus, "currency", standard);
        save("gl_accountbook", "org", withBook, "basecurrency", standard,
                "bookstype", save("gl_accountbookstype", "accounttype", "2"));
        // Of withBook's two books, the one whose books type has accounttype 1 gives the currency.
        // The book of type 2 is passed over.
        save("gl_accountbook", "org", withBook, "basecurrency", book,
                "bookstype", save("gl_accountbookstype", "accounttype", "1"));
        // The accounting info belongs to the parent and is reached from withCompany through its
        // company field. The parent itself has no company, so its own lookup gives null.
        save("bd_accountinginfo", "org", parent, "basecurrency", company);

        assertEquals(standard.getLong("id"), GuaranteeHelper.getCurrencyByOrg(withStatus.getLong("id")));
        assertEquals(book.getLong("id"), GuaranteeHelper.getCurrencyByOrg(withBook.getLong("id")));
        assertEquals(company.getLong("id"), GuaranteeHelper.getCurrencyByOrg(withCompany.getLong("id")));
        assertNull(GuaranteeHelper.getCurrencyByOrg(parent.getLong("id")));
    }

    @Test
    void copyValueCopiesListedHeadFieldsAndEntries() {
        DynamicObject currency = save("bd_currency", "name", "kept");
        // The apply's currency is not among the listed fields, so the contract keeps its own.
        DynamicObject apply = create("gm_guaranteeapply", "amount", dec("80"), "currency", save("bd_currency"));
        row(apply, "entry_guaranteeorg", "a_guaranteeorgtext", "guarantor");
        row(apply, "ensureentity", "e_comment", "ensure");
        SaveServiceHelper.save(apply);
        DynamicObject contract = create("gm_guaranteecontract", "currency", currency);
        row(contract, "morentity", "m_amount", dec("5"));

        // The listed entries replace the contract's rows. Guarantor rows get new ids, ensure rows
        // keep the apply's ids, and morentity, which is empty on the apply, ends up empty.
        GuaranteeHelper.copyValue(apply, contract, Arrays.asList("amount", "billno"),
                Arrays.asList("entry_guaranteeorg", "ensureentity", "morentity"));

        assertAmount("80", contract.getBigDecimal("amount"));
        assertEquals(currency, contract.getDynamicObject("currency"));
        DynamicObjectCollection guarantors = contract.getDynamicObjectCollection("entry_guaranteeorg");
        assertEquals("guarantor", guarantors.get(0).getString("a_guaranteeorgtext"));
        assertNotEquals(apply.getDynamicObjectCollection("entry_guaranteeorg").get(0).getLong("id"), guarantors.get(0).getLong("id"));
        DynamicObject ensure = contract.getDynamicObjectCollection("ensureentity").get(0);
        assertEquals("ensure", ensure.getString("e_comment"));
        assertEquals(apply.getDynamicObjectCollection("ensureentity").get(0).getLong("id"), ensure.getLong("id"));
        assertTrue(contract.getDynamicObjectCollection("morentity").isEmpty());
    }

    @Test
    void guarantorIdIsFilledFromItsName() {
        long customerId = save("bd_customer", "name", "Customer By Name").getLong("id");
        DynamicObject known = row(create("gm_guaranteecontract"), "entry_guaranteeorg",
                "a_guaranteetype", "bd_customer", "a_guaranteeorgtext", " Customer By Name ");
        // The name is matched after its surrounding spaces are trimmed, and the id of the customer
        // found is written into the id field.
        assertTrue(GuaranteeHelper.checkBaseIdFromName(known, "a_guaranteetype", "a_guaranteeorgtext", "a_guaranteeorg"));
        assertEquals(customerId, known.getLong("a_guaranteeorg"));

        DynamicObject unknown = row(create("gm_guaranteecontract"), "entry_guaranteeorg",
                "a_guaranteetype", "bd_customer", "a_guaranteeorgtext", "Nobody");
        // A name with no match returns false.
        assertFalse(GuaranteeHelper.checkBaseIdFromName(unknown, "a_guaranteetype", "a_guaranteeorgtext", "a_guaranteeorg"));

        // A blank name, an id that is already set, or a type other than bd_customer each return
        // true and leave the id as it was.
        for (Object[] given : new Object[][]{{"bd_customer", " ", 0L}, {"bd_customer", "Nobody", 5L}, {"other", "Nobody", 0L}}) {
            DynamicObject info = row(create("gm_guaranteecontract"), "entry_guaranteeorg",
                    "a_guaranteetype", given[0], "a_guaranteeorgtext", given[1], "a_guaranteeorg", given[2]);
            assertTrue(GuaranteeHelper.checkBaseIdFromName(info, "a_guaranteetype", "a_guaranteeorgtext", "a_guaranteeorg"));
            assertEquals(given[2], info.get("a_guaranteeorg"));
        }
    }
}
