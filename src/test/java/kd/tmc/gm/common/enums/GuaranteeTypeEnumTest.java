/*
 * Checks the lookups of GuaranteeTypeEnum by stored value, and the code and message that
 * ReportErrorCode builds.
 */
package kd.tmc.gm.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.tmc.gm.common.errorcode.ReportErrorCode;

class GuaranteeTypeEnumTest {

    @Test
    void nameAndFormByValue() {
        assertEquals("内部组织", GuaranteeTypeEnum.getName("tmc_org"));
        assertEquals("bos_org", GuaranteeTypeEnum.getFormId("tmc_org"));
        assertEquals("其他", GuaranteeTypeEnum.getName("other"));
        // A known value may still map to an empty form id, as other does here.
        assertEquals("", GuaranteeTypeEnum.getFormId("other"));
        assertEquals("bd_finorginfo", GuaranteeTypeEnum.getFormId("tmc_otherbank"));
        // An unknown value gives an empty name but a null form id, so callers must handle the two
        // lookups differently.
        assertEquals("", GuaranteeTypeEnum.getName("unknown"));
        assertNull(GuaranteeTypeEnum.getFormId("unknown"));
    }

    @Test
    void reportErrorCodesCarryThePrefixAndMessage() {
        ReportErrorCode codes = new ReportErrorCode();
        // Each code is tmc. followed by the method's name, and each message is fixed text.
        assertEquals("tmc.DEFINEDATE_NULL", codes.DEFINEDATE_NULL().getCode());
        assertEquals("自定义时间范围不能为空。", codes.DEFINEDATE_NULL().getMessage());
        assertEquals("tmc.BEGINDATE_AFTER", codes.BEGINDATE_AFTER().getCode());
        assertEquals("开始日期不能大于结束日期。", codes.BEGINDATE_AFTER().getMessage());
    }
}
