/*
 * Four guarantee ways, each with the code getValue returns; ENSUAMT's code is deposit, not derived
 * from its name.
 */
package kd.tmc.gm.common.enums;

/**
 *@Description  担保方式枚举; guaranteeway 以 contains 判断, 故任一值不得包含另一值
 */
public enum GuaranteeWayEnum {

    ENSURE("ensure"),
    ENSUAMT("deposit"),
    MORTGAGE("mortgage"),
    PLEDGE("pledge");

    private String value;

    GuaranteeWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
