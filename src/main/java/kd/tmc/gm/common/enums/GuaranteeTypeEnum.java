/*
 * Maps each guarantee type key to the form that stores parties of that type, and turns a key into
 * a localized display label. getFormId scans the constants for a matching key, while getName
 * switches over the same keys.
 */
package kd.tmc.gm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 *@Description  担保类型枚举
 */
public enum GuaranteeTypeEnum {

    // value = 担保类型值;  formid = 担保类型对应表单
    ORG("bos_org", "bos_org"),
    /**
     * TMCORG shares its form with ORG, and TMCBANK and TMCNOTBANK share one form, so getFormId
     * cannot tell those pairs apart.
     */
    TMCORG("tmc_org", "bos_org"),
    TMCBANK("tmc_bank", "bd_finorginfo"),
    TMCNOTBANK("tmc_otherbank", "bd_finorginfo"),
    PARTNER("bd_bizpartner", "bd_bizpartner"),
    CUSTOMER("bd_customer", "bd_customer"),
    SUPPLIER("bd_supplier", "bd_supplier"),
    /**
     * OTHER has an empty form id, so getFormId("other") returns "" rather than null.
     */
    OTHER("other", "");
    /**
     * 担保类型
     */
    private String value;
    /**
     * 担保类型对应表单
     */
    private String formid;

    GuaranteeTypeEnum(String value, String formid) {
        this.value = value;
        this.formid = formid;
    }

    public String getValue() {
        return value;
    }

    public String getFormid() {
        return formid;
    }

    public static String getName(String value) {
        // Switching on a null string throws NullPointerException, and any key not listed falls
        // through to the empty string below.
        switch (value) {
            case "bos_org":
                return ResManager.loadKDString("本组织", "GuaranteeTypeEnum_6", "tmc-gm-common");
            case "tmc_org":
                return ResManager.loadKDString("内部组织", "GuaranteeTypeEnum_7", "tmc-gm-common");
            case "tmc_bank":
                return ResManager.loadKDString("银行", "GuaranteeTypeEnum_3", "tmc-gm-common");
            case "tmc_otherbank":
                return ResManager.loadKDString("非银行金融机构", "GuaranteeTypeEnum_2", "tmc-gm-common");
            case "bd_bizpartner":
                return ResManager.loadKDString("客商", "GuaranteeTypeEnum_4", "tmc-gm-common");
            case "bd_customer":
                return ResManager.loadKDString("客户", "GuaranteeTypeEnum_8", "tmc-gm-common");
            case "bd_supplier":
                return ResManager.loadKDString("供应商", "GuaranteeTypeEnum_9", "tmc-gm-common");
            case "other":
                return ResManager.loadKDString("其他", "GuaranteeTypeEnum_5", "tmc-gm-common");
        }
        return "";
    }
    /**
     * Returns null when no constant matches, including for null input, because equals(null) is
     * false.
     */
    public static String getFormId(String value) {
        for (GuaranteeTypeEnum guaranteeType : GuaranteeTypeEnum.values()) {
            if (guaranteeType.getValue().equals(value)) {
                return guaranteeType.getFormid();
            }
        }
        return null;
    }
}
