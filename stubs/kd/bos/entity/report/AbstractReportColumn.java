/* Stand-in for the host's report model (kd.bos.entity.report): a column of a report list. */
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
