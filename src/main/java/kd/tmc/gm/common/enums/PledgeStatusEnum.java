/*
 * Three pledge states; CACELPLEDGE's code is cancelpledge, and the helper tests show a fully
 * released pledge becoming releasepledge.
 */
package kd.tmc.gm.common.enums;

/**
 *@Description  抵质押物状态枚举
 */
public enum PledgeStatusEnum {

    CACELPLEDGE("cancelpledge"),
    PLEDGING("pledging"),
    RELEASEPLEDGE("releasepledge");

    private String value;

    PledgeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
