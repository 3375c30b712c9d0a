/*
 * Three sources that a pledged item's type can come from, each bound to the code getValue returns.
 */
package kd.tmc.gm.common.enums;

/**
 *@Description  抵质押物类型来源枚举
 */
public enum PledgeSourceEnum {

    FIXED_ASSETS("fixed_assets"),
    DEPOSIT_MANAGEMENT("deposit_management"),
    INVESTMENT_FINANCE("investment_finance");

    private String value;

    PledgeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
