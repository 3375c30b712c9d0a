package kd.tmc.fbp.common.model.guaranteeuse;

import java.math.BigDecimal;

/**
 * Stand-in of the shared treasury module's return of guarantee usage: which source bill's usage a
 * return bill gives back, and how much.
 */
public class GuaranteeUseReturnBean {

    private Long bizBillId;
    private Long returnBillId;
    private String returnBillType;
    private BigDecimal returnAmount;

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public String getReturnBillType() {
        return returnBillType;
    }

    public void setReturnBillType(String returnBillType) {
        this.returnBillType = returnBillType;
    }

    public BigDecimal getReturnAmount() {
        return returnAmount;
    }

    public void setReturnAmount(BigDecimal returnAmount) {
        this.returnAmount = returnAmount;
    }
}
