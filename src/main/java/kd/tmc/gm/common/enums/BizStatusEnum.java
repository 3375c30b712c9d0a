/*
 * Two business states, each bound to the text code that getValue returns.
 */
package kd.tmc.gm.common.enums;

/**
 *@Description  保函业务状态枚举
 */
public enum BizStatusEnum {

    CANCELLED("cancelled"),
    REGISTERED("registered");

    private String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
