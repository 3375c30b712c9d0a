/*
 * Four contract states with the codes getValue returns; the helper tests show confirmation moving
 * registed to doing.
 */
package kd.tmc.gm.common.enums;

/**
 *@Description  担保合同业务状态枚举
 */
public enum GuaConBizStatusEnum {

    CLOSED("closed"),
    CHANGING("changing"),
    DOING("doing"),
    REGISTED("registed");

    private String value;

    GuaConBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
