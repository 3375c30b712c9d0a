/*
 * Exercises the letter-of-guarantee helper against letters built in memory from shared org, bank,
 * currency, variety and credit-limit records. Each test checks what the helper leaves behind:
 * guarantee usage rows, the credit usage record read back through CreditLimitServiceHelper, surety
 * bill rows, or the letter's own header fields. Credit tests set up occupation or pre-occupation
 * with confirmCreditLimit first, then call the helper and read the usage back with credit().
 * Letters are created unsaved, so a test saves one explicitly whenever the helper needs the stored
 * row.
 */
package kd.tmc.gm.common.helper;

import static kd.tmc.gm.common.Records.assertAmount;
import static kd.tmc.gm.common.Records.assertFields;
import static kd.tmc.gm.common.Records.dec;
import static kd.tmc.gm.common.Records.row;
import static kd.tmc.gm.common.Records.save;
import static kd.tmc.gm.common.Records.uses;
import static kd.tmc.gm.common.Records.create;
import static kd.tmc.gm.common.Records.reload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.gm.common.Records;

class LetterOfGuaranteeHelperTest {

    /**
     * Saved once when the class loads and shared by every test; credit() looks usage up by bill
     * id, so letters sharing CL1 still each read their own record.
     */
    static final DynamicObject ORG = save("bos_org", "name", "applicant");
    static final DynamicObject BANK = save("bd_finorginfo", "name", "bank");
    static final DynamicObject CNY = save("bd_currency", "name", "CNY", "amtprecision", 2);

    static final DynamicObject VARIETY = save("cfm_financingvarieties", "name", "guarantee",
            "credittype", save("cfm_credittype"));
    static final DynamicObject CL1 = save("cfm_creditlimit", "number", "CL-1");
    static final DynamicObject CL2 = save("cfm_creditlimit", "number", "CL-2");

    /** The letter's credit usage record, its occupation and pre-occupation (in the letter's limit, or null). */
    static DynamicObject credit(DynamicObject bill) {
        // Keys the lookup on the bill's id and its entity name, so the same call reads an
        // application's or a letter's usage; the tests expect null for a letter that never had a
        // limit.
        return CreditLimitServiceHelper.getCreditUseBill(bill.getLong("id"), bill.getDataEntityType().getName());
    }

    /**
     * Checks that the usage sits in the given limit with the given occupied and pre-occupied
     * amounts, each compared through assertAmount.
     */
    static void assertOccupied(DynamicObject bill, DynamicObject limit, String amount, String preAmount) {
        DynamicObject use = credit(bill);
        assertEquals(limit.getLong("id"), use.getLong("creditlimit"));
        assertAmount(amount, use.getBigDecimal("amount"));
        assertAmount(preAmount, use.getBigDecimal("preamount"));
    }

    /**
     * Returns the varargs array as it is, so calls to helpers that take arrays read all(a, b).
     */
    static DynamicObject[] all(DynamicObject... bills) {
        return bills;
    }

    /** An application that pre-occupied CL1 with 1000. */
    static DynamicObject apply() {
        // The third argument true is used only here, where the record is meant to be pre-occupied;
        // the letters below pass false before tests that expect their 1000 to be occupied.
        DynamicObject apply = save("gm_letterofguaapply", "creditlimit", CL1, "amount", dec("1000"));
        CreditLimitServiceHelper.confirmCreditLimit(apply, null, true);
        return apply;
    }

    /**
     * fieldValues are applied after the defaults, so they override them (for example amount 1000
     * becomes 900 or 10.00).
     */
    static DynamicObject letter(String billStatus, Object... fieldValues) {
        // A fresh global id gives each letter its own bill number and its own credit usage record.
        long id = DBServiceHelper.genGlobalLongId();
        return Records.fill(create("gm_letterofguarantee", "id", id, "billno", "LG-" + id, "billstatus", billStatus,
                "applyorg", ORG, "finorginfo", BANK, "currency", CNY, "amount", dec("1000"), "startdate", new Date(1000L),
                "expiredate", new Date(2000L), "guaranteevariety", VARIETY), fieldValues);
    }

    /**
     * Two contract entries, 60% (600) and 40% (400) of a 1000 letter, must each become one usage
     * row carrying the letter's data.
     */
    @Test
    void guaranteeUsageFollowsTheContractEntries() {
        DynamicObject first = save("gm_guaranteecontract", "billno", "GC-S1");
        DynamicObject second = save("gm_guaranteecontract", "billno", "GC-S2");
        DynamicObject letter = letter("A");
        row(letter, "entry_gcontract", "gcontract", first, "gratio", dec("60"), "gamount", dec("600"), "gexchrate", BigDecimal.ONE);
        row(letter, "entry_gcontract", "gcontract", second, "gratio", dec("40"), "gamount", dec("400"), "gexchrate", BigDecimal.ONE);
        LetterOfGuaranteeHelper.saveGuaranteeUse(all(letter));

        DynamicObject[] saved = uses(letter.getPkValue());
        assertEquals(2, saved.length);
        // The second row belongs to the 40% entry: its debt amount is the entry's 400, the
        // counterparty text is the bank's name, and the source amount is the letter's full 1000.
        assertFields(saved[1], "gdebtamount", "400", "gdebtorg", ORG.getLong("id"), "gdebtorgtext", "applicant",
                "gdebtcurrency", CNY.getLong("id"), "gcparty", "bank", "gdebtstartdate", new Date(1000L),
                "gdebtenddate", new Date(2000L), "gsrcbillbizamount", "1000", "gsrcbillno", letter.getString("billno"),
                "gsrcbilltype", "gm_letterofguarantee");

        // Clearing the entries and saving again must leave no rows, so saving replaces the
        // letter's usage instead of adding to it.
        letter.getDynamicObjectCollection("entry_gcontract").clear();
        LetterOfGuaranteeHelper.saveGuaranteeUse(all(letter));
        assertEquals(0, uses(letter.getPkValue()).length);
    }

    /**
     * The credit limit's three usage rows (33.33%, 33.33%, 33.34%) are copied to letters drawn on
     * that limit.
     */
    @Test
    void guaranteeUsageFromTheCreditLimitSplitsTheAmountByRatio() {
        DynamicObject creditLimit = save("cfm_creditlimit", "number", "CL-G");
        DynamicObject contract = save("gm_guaranteecontract", "billno", "GC-C", "currency", CNY);
        DynamicObject noCurrency = save("gm_guaranteecontract");
        // Only the 33.34% row ends in "4", so it alone points at the contract without a currency.
        for (String ratio : new String[]{"33.33", "33.33", "33.34"}) {
            save("gm_guaranteeuse", "gcontract", ratio.endsWith("4") ? noCurrency : contract, "gsrcbillid", creditLimit.getPkValue(), "gratio", dec(ratio),
                    "gexchrate", BigDecimal.ONE);
        }
        DynamicObject submitted = letter("B", "creditlimit", creditLimit, "amount", dec("10.00"));
        DynamicObject saved = letter("A", "creditlimit", creditLimit);
        DynamicObject withoutLimit = letter("B");
        SaveServiceHelper.save(submitted, saved, withoutLimit);

        LetterOfGuaranteeHelper.createGuaranteeUseByCredit(submitted);
        LetterOfGuaranteeHelper.createGuaranteeUseByCredit(saved);
        LetterOfGuaranteeHelper.createGuaranteeUseByCredit(withoutLimit);

        // For the 10.00 letter the debt amounts add up to 10.00: 3.33, 3.33 and then 3.34, not
        // 10.00 × 33.34% = 3.334 rounded to 3.33; gamount is 3.33 on all three.
        DynamicObject[] created = uses(submitted.getPkValue());
        String[] debts = {"3.33", "3.33", "3.34"};
        for (int i = 0; i < 3; i++) {
            assertEquals(dec("3.33"), created[i].getBigDecimal("gamount"));
            assertAmount(debts[i], created[i].getBigDecimal("gdebtamount"));
            assertEquals("C", created[i].getString("billstatus"));
            // The currency comes from each row's contract, so the currency-less third contract
            // gives 0.
            assertEquals(i < 2 ? CNY.getLong("id") : 0L, created[i].getLong("gcurrency"));
        }
        // The status-B letter's rows get status C, while the status-A letter's rows are left with
        // an empty status.
        assertEquals("", uses(saved.getPkValue())[0].getString("billstatus"));
        assertEquals(0, uses(withoutLimit.getPkValue()).length);
    }

    /**
     * Cancelling is undone by "cancelcancel", and both steps must reach the surety bill row that
     * points at the letter.
     */
    @Test
    void cancellingALetterStampsItAndPushesTheStatusToItsSuretyBill() {
        // The helper stamps the current user, so 77 is expected in cancelledby and modifier.
        RequestContext.get().setCurrUserId(77L);
        DynamicObject letter = letter("C");
        DynamicObject surety = create("fbd_suretybill");
        row(surety, "entry", "debtbillid", letter.getPkValue());
        // A row for another debt bill, which must keep "registered" through both operations.
        row(surety, "entry", "debtbillid", 1L, "debtstatus", "registered");
        SaveServiceHelper.save(surety);

        LetterOfGuaranteeHelper.updateCancelRelFields(all(letter), "cancel");
        // The cancel time must equal the modify time, so both are set from a single timestamp.
        assertFields(letter, "bizstatus", "cancelled", "cancelledby", 77L, "modifier", 77L,
                "cancelledtime", letter.getDate("modifytime"));
        assertEquals("cancelled", reload(surety).getDynamicObjectCollection("entry").get(0).getString("debtstatus"));
        assertEquals("registered", reload(surety).getDynamicObjectCollection("entry").get(1).getString("debtstatus"));

        LetterOfGuaranteeHelper.updateCancelRelFields(all(letter), "cancelcancel");
        // Undoing the cancellation restores "registered" and clears the canceller and time.
        assertFields(letter, "bizstatus", "registered", "cancelledby", null, "cancelledtime", null);
        assertEquals("registered", reload(surety).getDynamicObjectCollection("entry").get(0).getString("debtstatus"));
    }

    @Test
    void returningALettersCreditLimitAddsAndRemovesItsReturnRow() {
        DynamicObject letter = letter("C", "creditlimit", CL1);
        // false here gives the occupation that returnCreditlimit then releases through a return
        // row.
        CreditLimitServiceHelper.confirmCreditLimit(letter, null, false);
        LetterOfGuaranteeHelper.returnCreditlimit(letter);
        DynamicObject returned = credit(letter).getDynamicObjectCollection("returnentry").get(0);
        assertEquals(letter.getLong("id"), returned.getLong("e_returnid"));
        // The return row names the letter and returns its whole 1000.
        assertAmount("1000", returned.getBigDecimal("e_returnamt"));
        LetterOfGuaranteeHelper.cancelReturnCreditlimit(letter);
        assertTrue(credit(letter).getDynamicObjectCollection("returnentry").isEmpty());

        DynamicObject withoutLimit = letter("C");
        // A letter without a limit must pass without error and still have no usage record.
        LetterOfGuaranteeHelper.returnCreditlimit(withoutLimit);
        assertNull(credit(withoutLimit));
    }

    @Test
    void savingALetterPreOccupiesItsCredit() {
        DynamicObject direct = letter("A", "creditlimit", CL1);
        LetterOfGuaranteeHelper.preUseCreditLimit(all(direct));
        // A letter with no source application pre-occupies its full 1000 on CL1 at ratio 100.
        assertOccupied(direct, CL1, "0", "1000");
        assertAmount("100", credit(direct).getBigDecimal("creditratio"));

        DynamicObject apply = apply();
        // This letter comes from the application that pre-occupied 1000, and is itself for 900.
        DynamicObject applied = letter("A", "creditlimit", CL1, "sourcebillid", apply.getPkValue(),
                "sourcebilltype", "gm_letterofguaapply", "amount", dec("900"));
        LetterOfGuaranteeHelper.preUseCreditLimit(all(applied));
        // Saved between the two calls so the second call works on a stored letter; repeating the
        // call must not add a second return row to the application's usage.
        SaveServiceHelper.save(applied);
        LetterOfGuaranteeHelper.preUseCreditLimit(all(applied));
        assertEquals(1, credit(apply).getDynamicObjectCollection("returnentry").size());
        // The letter's own usage shows realamt 1000 and no return rows of its own, while the
        // application's usage holds the one return row.
        assertFields(credit(applied), "realamt", "1000", "returnamt", "0", "billstatus", "A", "returnentry", Collections.emptyList());

        // Changing the limit on a letter that already pre-occupied must move the pre-occupation to
        // CL2.
        applied.set("creditlimit", CL2);
        LetterOfGuaranteeHelper.preUseCreditLimit(all(applied));
        assertOccupied(applied, CL2, "0", "1000");
    }

    @Test
    void submittingALetterOccupiesItsCredit() {
        DynamicObject apply = apply();
        // A submitted letter with a source application but no limit of its own only gives back the
        // application's pre-occupation, in a return row naming the letter.
        DynamicObject none = letter("B", "sourcebillid", apply.getPkValue());
        LetterOfGuaranteeHelper.useCreditLimit(all(none));
        assertEquals(none.getLong("id"), credit(apply).getDynamicObjectCollection("returnentry").get(0).getLong("e_returnid"));

        DynamicObject added = letter("B", "creditlimit", CL1);
        LetterOfGuaranteeHelper.useCreditLimit(all(added));
        // Submitting without a prior pre-occupation occupies 1000 at once.
        assertOccupied(added, CL1, "1000", "0");

        DynamicObject removed = letter("A", "creditlimit", CL1);
        DynamicObject changed = letter("A", "creditlimit", CL1);
        // Both letters are pre-occupied and saved before their limits change, so useCreditLimit
        // sees the stored limit as well as the new one.
        LetterOfGuaranteeHelper.preUseCreditLimit(all(removed, changed));
        SaveServiceHelper.save(removed, changed);
        removed.set("creditlimit", null);
        changed.set("creditlimit", CL2);
        LetterOfGuaranteeHelper.useCreditLimit(all(removed, changed));
        // With its limit removed, the letter's record stays on CL1 with nothing occupied or
        // pre-occupied.
        assertOccupied(removed, CL1, "0", "0");
        // With its limit changed, the whole 1000 is occupied on CL2.
        assertOccupied(changed, CL2, "1000", "0");
    }

    @Test
    void occupationGoesBackToPreOccupation() {
        DynamicObject letter = letter("C", "creditlimit", CL1);
        CreditLimitServiceHelper.confirmCreditLimit(letter, null, false);
        DynamicObject withoutLimit = letter("C");
        // The array mixes a letter with a limit and one without; the second must be skipped and
        // get no usage record.
        LetterOfGuaranteeHelper.change2PreUseCreditLimt(all(letter, withoutLimit));
        assertOccupied(letter, CL1, "0", "1000");
        assertNull(credit(withoutLimit));
    }

    @Test
    void changingALetterReOccupiesItsCreditAtTheRatio() {
        DynamicObject letter = letter("C", "creditlimit", CL1);
        CreditLimitServiceHelper.confirmCreditLimit(letter, null, false);
        // The ratio is edited on the stored usage so that the change step must read it from there.
        DynamicObject use = credit(letter);
        use.set("creditratio", dec("80"));
        SaveServiceHelper.save(use);
        letter.set("amount", dec("2000"));
        letter.set("expiredate", new Date(3000L));
        DynamicObject apply = create("gm_letterofguaapply");
        // true applies the stored 80%: occupation becomes 2000 × 80% = 1600, the ratio is copied
        // to the application's creditgratio, and the usage end date follows the new expiry date.
        LetterOfGuaranteeHelper.changeCreditLimit(letter, apply, true);
        assertAmount("80", apply.getBigDecimal("creditgratio"));
        assertOccupied(letter, CL1, "1600", "0");
        assertEquals(new Date(3000L), credit(letter).getDate("enddate"));

        // With false the ratio is not applied, so the full 2000 is occupied.
        LetterOfGuaranteeHelper.changeCreditLimit(letter, create("gm_letterofguaapply"), false);
        assertOccupied(letter, CL1, "2000", "0");
    }

    @Test
    void aLettersChangeIsCarriedToItsSuretyRow() {
        DynamicObject letter = letter("C");
        DynamicObject surety = create("fbd_suretybill");
        row(surety, "entry", "debtbillid", 1L, "debtamt", dec("5"));
        // Only this row points at the letter; the row for bill 1 must keep its 5.
        row(surety, "entry", "debtbillid", letter.getPkValue(), "debtamt", dec("5"));
        SaveServiceHelper.save(surety);
        DynamicObject apply = create("gm_letterofguaapply", "amount", dec("70"), "startdate", new Date(1L), "expiredate", new Date(9L));
        // The surety row takes the application's amount 70, its start date and its expiry date.
        LetterOfGuaranteeHelper.changeSuretyBill(letter, apply);
        // A fresh letter has no surety row, so this call must change nothing.
        LetterOfGuaranteeHelper.changeSuretyBill(letter("C"), apply);
        assertFields(reload(surety).getDynamicObjectCollection("entry").get(1), "debtamt", "70",
                "debtstartdate", new Date(1L), "debtenddate", new Date(9L));
        assertFields(reload(surety).getDynamicObjectCollection("entry").get(0), "debtamt", "5");
    }

    @Test
    void reissuedLettersNeedTheirOrgAuthorisedWhereTheApplyingOrgIs() {
        // The user is given one permission item on ORG only.
        RequestContext.get().setCurrUserId(88L);
        DynamicObject other = save("bos_org", "name", "other");
        save("bos_userpermission", "user", 88L, "org", ORG, "appid", "gm", "entitynum", "gm_letterofguarantee",
                "permitem", "47150e89000000ac");
        // Both reissued letters have ORG as applying org and differ only in org, so the refusal
        // follows the org field.
        DynamicObject refused = save("gm_letterofguarantee", "isreissue", true, "applyorg", ORG, "org", other);
        DynamicObject allowed = save("gm_letterofguarantee", "isreissue", true, "applyorg", ORG, "org", ORG);
        DynamicObject notReissued = save("gm_letterofguarantee", "applyorg", ORG, "org", other);
        // One reissued letter on an unpermitted org makes the whole list fail.
        assertFalse(LetterOfGuaranteeHelper.checkPermisionForIsreissue(Arrays.asList(allowed.getLong("id"), refused.getLong("id")), "gm"));
        // The unpermitted letter is not reissued, so it is not checked and the list passes.
        assertTrue(LetterOfGuaranteeHelper.checkPermisionForIsreissue(Arrays.asList(allowed.getLong("id"), notReissued.getLong("id")), "gm"));
    }

    static DynamicObject beneficiaries(String... texts) {
        DynamicObject letter = create("gm_letterofguarantee");
        for (int i = 0; i < texts.length; i++) {
            // Row ids start at 100, beneficiaries at 1, so the nth text sits on beneficiary n.
            row(letter, "entryentity", "id", 100L + i, "e_beneficiarytype", "bd_customer", "e_beneficiary", i + 1L, "e_textbeneficiary", texts[i]);
        }
        return letter;
    }

    @Test
    void entryChangesBetweenVersionsAreFound() {
        DynamicObject last = beneficiaries("a", "b");
        DynamicObject same = beneficiaries("a", "b");
        // Shifting every row id by 50 leaves the content equal, so row ids alone must not count as
        // a change.
        same.getDynamicObjectCollection("entryentity").forEach(r -> r.set("id", r.getLong("id") + 50));
        assertFalse(LetterOfGuaranteeHelper.isChangePropForEntryGrid(last, same, "entryentity", "e_beneficiary"));
        // The beneficiary ids stay 1 and 2 and only the text of the second row differs, yet a
        // change is reported.
        assertTrue(LetterOfGuaranteeHelper.isChangePropForEntryGrid(last, beneficiaries("a", "c"), "entryentity", "e_beneficiary"));
        assertTrue(LetterOfGuaranteeHelper.isChangePropForEntryGrid(last, beneficiaries("a"), "entryentity", "e_beneficiary"));
        // The list form accepts an entry name that the letter does not have, and an empty entry
        // against two rows is a change.
        assertTrue(LetterOfGuaranteeHelper.isChangePropForEntryGrid(last, beneficiaries(),
                Arrays.asList("entryentity", "no_such_entry"), Collections.singletonList("e_beneficiary")));
    }

    @Test
    void headerTakesTheFirstBeneficiary() {
        DynamicObject two = beneficiaries("first", "second");
        DynamicObject none = create("gm_letterofguarantee", "beneficiarytype", "bd_customer", "beneficiary", 5L);
        LetterOfGuaranteeHelper.updateBeneficiaryType(all(two, none));
        // The header takes the first row's type and beneficiary, and its text becomes "first..."
        // when there are two rows.
        assertFields(two, "beneficiarytype", "bd_customer", "beneficiary", 1L, "textbeneficiary", "first...");
        // A letter with no rows has the header type and beneficiary it was given cleared to null
        // and 0.
        assertFields(none, "beneficiarytype", null, "beneficiary", 0L, "textbeneficiary", null);
    }
}
