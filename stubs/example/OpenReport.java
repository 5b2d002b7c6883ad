/*
 * The example that plays the host and the user: it loads the JSON database, opens the report form
 * that a request names with its plug-ins, searches as a user would (a drill-down open searches by
 * itself), makes the request's field edits and clicks the billno link of its row.
 * Run: mvn -q compile exec:java -Dexec.args="<database.json> <request.json>"
 */
package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.JsonDatabase;
import kd.tmc.gm.data.GuaranteeContractDetailDataListPlugin;
import kd.tmc.gm.data.GuaranteeContractRptDataListPlugin;
import kd.tmc.gm.form.GuaranteeContractDetailFormPlugin;

public class OpenReport {
    /** The filter fields of both report forms; the check boxes start unchecked. */
    private static final List<String> FIELDS = Arrays.asList("filter_org", "filter_orgview", "filter_queryway", "filter_statdim",
            "filter_begindate", "filter_enddate", "filter_cutoffdate", "filter_currencyunit", "filter_currency", "filter_statcurrency",
            "filter_dutycurrency", "filter_guarantee", "filter_guaranteetype", "filter_guaranteeorgtext", "filter_reguatype",
            "filter_reguatext", "filter_creditortype", "filter_creditortext");
    private static final List<String> CHECK_BOXES = Arrays.asList("filter_istotal", "filter_isshowsubtotal", "filter_closed", "lookupdetail");
    private static final List<String> DETAIL_COLUMNS = Arrays.asList("billno", "guaranteeorg", "guaranteeorgtext", "guaranteedorg",
            "guaranteedorgtext", "creditor", "creditortext", "guarantee", "guaranteetext", "currency", "currencytext", "amount", "dutyamount",
            "gratio", "gamount", "regratio", "regamount", "begindate", "enddate", "delayed", "closed");

    public static void main(String[] args) throws IOException {
        JsonDatabase.load(args[0]);
        run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
    }

    public static ReportView run(JSONObject request) {
        Map<String, Object> fields = new LinkedHashMap<>();
        FIELDS.forEach(field -> fields.put(field, null));
        CHECK_BOXES.forEach(field -> fields.put(field, false));
        fields.putAll(request.getJSONObject("fields"));
        JSONObject customParams = request.containsKey("customParams") ? request.getJSONObject("customParams") : new JSONObject();
        ReportView view = "detail".equals(request.getString("report"))
                ? new ReportView(new GuaranteeContractDetailFormPlugin(), GuaranteeContractDetailDataListPlugin.class, DETAIL_COLUMNS, fields, customParams)
                : new ReportView(new AbstractReportFormPlugin(), GuaranteeContractRptDataListPlugin.class, Collections.emptyList(), fields, customParams);
        System.out.println("> open the " + request.getString("report") + " report");
        view.open();
        if (!customParams.containsKey("detail")) {
            System.out.println("> search");
            ((ReportFilter) view.getControl("reportfilterap")).search();
        }
        for (Object edit : request.getJSONArray("edits") == null ? Collections.emptyList() : request.getJSONArray("edits")) {
            JSONObject fieldEdit = (JSONObject) edit;
            System.out.println("> set " + fieldEdit.getString("field") + " to " + fieldEdit.get("value"));
            view.edit(fieldEdit.getString("field"), fieldEdit.get("value"));
        }
        if (request.containsKey("click")) {
            System.out.println("> click the billno of row " + request.getIntValue("click"));
            ((ReportList) view.getControl("reportlistap")).click(request.getIntValue("click"), "billno");
        }
        return view;
    }
}
