/* Stand-in for the host's report model (kd.bos.entity.report): a report list column that shows one field. */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
