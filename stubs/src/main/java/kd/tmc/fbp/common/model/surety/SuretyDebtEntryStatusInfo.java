package kd.tmc.fbp.common.model.surety;

/**
 * Stand-in of the shared treasury module's status of a surety bill's debt entry.
 */
public class SuretyDebtEntryStatusInfo {

    private long id;
    private String entityName;
    private String bizStatus;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }
}
