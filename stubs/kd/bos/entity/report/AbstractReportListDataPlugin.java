/* Stand-in for the host's report data plug-in base: the entry that the report form runtime calls. */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);
}
