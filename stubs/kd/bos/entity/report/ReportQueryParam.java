/* Stand-in for the host's report model (kd.bos.entity.report): the parameters of one report query. */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
