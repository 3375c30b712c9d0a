/*
 * Two kinds of rightholder, each bound to the code that getValue returns.
 */
package kd.tmc.gm.common.enums;

/**
 *@Description  权利人类型枚举; USER_ORG 的值为查找组织权利人的表单
 */
public enum RealRightEnum {

    ORG("org"),
    USER_ORG("bos_org");

    private String value;

    RealRightEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
