package kd.tmc.gm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.OpenReport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.JsonDatabase;

/**
 * Opens the reports as the example does, on the tests' own database (gm-test-db.json): orgs 10
 * (parent), 11 and 12 of view 8 with contracts K1-K6, org 90 with K9 and its guarantee uses, org
 * 70 with K7, K8 and K10-K12. Rates: 1 USD (2) = 7 CNY (1), 1 CNY = 0.125 USD.
 */
public final class Reports {
    private static final String FIELDS = "{filter_org:[{id:10},{id:11},{id:12}],filter_orgview:{id:8},filter_statdim:'guaranteeorg',"
            + "filter_cutoffdate:'2026-06-30',filter_currencyunit:'1',filter_statcurrency:{id:1},filter_dutycurrency:{id:1}}";

    static {
        try {
            JsonDatabase.load(Paths.get(Reports.class.getResource("/gm-test-db.json").toURI()).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a report with the common fields, these fields over them and drill-down params (or null). */
    public static ReportView open(String report, String fields, String customParams) {
        JSONObject all = JSON.parseObject(FIELDS);
        all.putAll(JSON.parseObject(fields));
        JSONObject request = new JSONObject();
        request.put("report", report);
        request.put("fields", all);
        if (customParams != null) {
            request.put("customParams", JSON.parseObject(customParams));
        }
        return OpenReport.run(request);
    }

    public static List<DynamicObject> rows(ReportView view) {
        IReportListModel model = ((ReportList) view.getControl("reportlistap")).getReportModel();
        return IntStream.range(0, model.getRowCount()).mapToObj(model::getRowData).collect(Collectors.toList());
    }

    public static List<Object> column(ReportView view, String field) {
        return rows(view).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /** The first row whose field reads as that text. */
    public static DynamicObject row(ReportView view, String field, String text) {
        return rows(view).stream().filter(row -> text.equals(String.valueOf(row.get(field)))).findFirst()
                .orElseThrow(() -> new AssertionError("no row with " + field + " " + text));
    }

    public static void assertAmount(long expected, Object actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(new BigDecimal(String.valueOf(actual))), "expected " + expected + " but was " + actual);
    }
}
