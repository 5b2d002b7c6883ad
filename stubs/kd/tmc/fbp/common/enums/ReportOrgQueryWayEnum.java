/* Stand-in for the treasury base library (kd.tmc.fbp): report org query ways. */
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
    ORG("org");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
