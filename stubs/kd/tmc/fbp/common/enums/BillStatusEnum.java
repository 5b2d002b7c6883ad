/* Stand-in for the treasury base library (kd.tmc.fbp): bill statuses (AUDIT: audited). */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
