/* Stand-in for the host's report form runtime (kd.bos.report): the filter panel, whose search runs the report query. */
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    private final Runnable search;

    public ReportFilter(Runnable search) {
        this.search = search;
    }

    public void search() {
        search.run();
    }
}
