/* Stand-in for the host's report form runtime (kd.bos.report): the base of report form plug-ins, and the plain one. */
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
