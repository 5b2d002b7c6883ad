/* Stand-in for the host's report model (kd.bos.entity.report): the filter items of a report query. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    public FilterItemInfo getFilterItem(String name) {
        return items.stream().filter(item -> item.getPropName().equals(name)).findFirst().orElse(null);
    }

    /** Adds an item, replacing an item of that name. */
    public void addFilterItem(String name, Object value) {
        items.removeIf(item -> item.getPropName().equals(name));
        items.add(new FilterItemInfo(name, value));
    }
}
