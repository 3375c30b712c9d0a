/*
 * Saves debt registers into the store and checks the four BaseDebtRegisterHelper loaders, which
 * look up by id, by unique code and by group, including what each returns when nothing matches.
 */
package kd.tmc.gm.common.helper;

import static kd.tmc.gm.common.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BaseDebtRegisterHelperTest {

    @Test
    void loadsRegistersByIdCodeAndGroup() {
        DynamicObject first = save("gm_debt_register", "uniquecode", "U-1", "groupid", "G-1", "billno", "DR-1",
                "sourcebillno", "SRC-1");
        save("gm_debt_register", "uniquecode", "U-2", "groupid", "G-1", "billno", "DR-2");

        DynamicObject byId = BaseDebtRegisterHelper.loadSingleDebtRegisterById(first.getLong("id"));
        assertEquals("DR-1", byId.getString("billno"));
        // Loading by id reads only some fields. Asking for sourcebillno, although it was saved,
        // throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> byId.get("sourcebillno"));
        assertEquals("DR-2", BaseDebtRegisterHelper.loadSingleDebtRegisterByUniqueCode("U-2").getString("billno"));
        assertEquals("DR-1", BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode("U-1").getString("billno"));
        // Sorting the bill numbers keeps the check independent of the order in which the group
        // query returns rows.
        assertEquals(Arrays.asList("DR-1", "DR-2"), Arrays.stream(BaseDebtRegisterHelper.loadDebtRegisterByGroupId("G-1"))
                .map(r -> r.getString("billno")).sorted().collect(java.util.stream.Collectors.toList()));

        // A miss gives null from the single loaders, but an empty array rather than null from the
        // group loader.
        assertNull(BaseDebtRegisterHelper.loadSingleDebtRegisterById(-1L));
        assertNull(BaseDebtRegisterHelper.loadSingleDebtRegisterByUniqueCode("none"));
        assertNull(BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode("none"));
        assertEquals(0, BaseDebtRegisterHelper.loadDebtRegisterByGroupId("none").length);
    }
}
