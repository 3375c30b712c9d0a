package kd.tmc.gm.common.helper;

import static kd.tmc.gm.common.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class GuaranteeHelperTest {

    @Test
    void contractsInUseAreThoseWithAnAuditedRecord() {
        DynamicObject used = save("gm_guaranteecontract", "billno", "GC-U1");
        DynamicObject submitted = save("gm_guaranteecontract", "billno", "GC-U2");
        DynamicObject unused = save("gm_guaranteecontract", "billno", "GC-U3");
        save("gm_guaranteeuse", "gcontract", used, "billstatus", "C");
        save("gm_guaranteeuse", "gcontract", used, "billstatus", "C");
        save("gm_guaranteeuse", "gcontract", submitted, "billstatus", "B");
        assertEquals(Collections.singleton(used.getLong("id")), GuaranteeHelper.getContractUseIds(
                Arrays.asList(used.getLong("id"), submitted.getLong("id"), unused.getLong("id"))));
    }
}
