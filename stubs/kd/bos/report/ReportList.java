/*
 * Stand-in for the host's report form runtime (kd.bos.report): the report list. It holds the rows
 * of the last query and prints them in its column order (every result column when it has none),
 * and sends a hyperlink click to each listener.
 */
package kd.bos.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<HyperLinkClickListener> listeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();

    public ReportList(List<String> fieldKeys) {
        fieldKeys.forEach(key -> columns.add(new ReportColumn(key)));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            public DynamicObject getRowData(int rowIndex) {
                return rows.get(rowIndex);
            }

            public int getRowCount() {
                return rows.size();
            }
        };
    }

    /** Shows the rows of a query. */
    void show(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        rows.clear();
        for (Row row : dataSet) {
            Map<String, Object> values = new LinkedHashMap<>();
            Arrays.stream(names).forEach(name -> values.put(name, row.get(name)));
            rows.add(new DynamicObject(values));
        }
        List<String> keys = columns.isEmpty() ? Arrays.asList(names)
                : columns.stream().map(column -> ((ReportColumn) column).getFieldKey()).collect(Collectors.toList());
        System.out.println(String.join(" | ", keys));
        rows.forEach(row -> System.out.println(keys.stream().map(key -> text(row.get(key))).collect(Collectors.joining(" | "))));
        System.out.println("(" + rows.size() + " rows)");
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value == null ? "" : String.valueOf(value);
    }

    /** A user's click on the hyperlink in a cell. */
    public void click(int rowIndex, String fieldName) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex);
        listeners.forEach(listener -> listener.hyperLinkClick(event));
    }
}
