/*
 * Pairs a bill's id with its bill number; both are set once in the constructor and only read
 * afterwards.
 */
package kd.tmc.gm.common.bean;

/**
 *@Description  单据id与单据编号
 */
public class BillIdAndBillNo {

    private Long id;

    private String billNo;

    public BillIdAndBillNo(Long id, String billNo) {
        this.id = id;
        this.billNo = billNo;
    }

    public Long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }
}
