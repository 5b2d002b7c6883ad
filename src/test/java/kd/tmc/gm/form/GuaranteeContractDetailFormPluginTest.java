/*
 * Exercises the detail report's form plug-in through the shared Reports helper: opening it as a
 * drill-down with passed filters, editing the total flag and dimension on an open view, the
 * columns shown per dimension, and the billno link. Each test opens a fresh view with the common
 * filters, and the last reads the forms the view records as shown.
 */
package kd.tmc.gm.form;

import static kd.tmc.gm.Reports.column;
import static kd.tmc.gm.Reports.open;
import static kd.tmc.gm.Reports.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.ShowType;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.tmc.gm.constant.GmReportResConst;

class GuaranteeContractDetailFormPluginTest {

    @Test
    void drillDownCarriesTheCallersFiltersIntoTheFirstQuery() {
        // Drill-down params carry the caller's filters: two contract ids, a dimension, a cutoff, a
        // unit and the guarantor type and ids; a drill-down open searches by itself, so no search
        // call is made here.
        ReportView view = open("detail", "{}", "{detail:true,filter_guaranteeid:[601,602],filter_statdim:'guaranteeorg_currency',"
                + "filter_cutoffdate:'2026-06-30',filter_currencyunit:'1',guaranteetype:'bos_org',guaranteeorg:[11]}");
        // The params land in the model: lookupdetail is set, the dimension replaces the common
        // guaranteeorg, the ids become a two-item filter_guarantee collection and the guarantor id
        // is kept in the page cache as text.
        assertEquals(true, view.getModel().getValue("lookupdetail"));
        assertEquals("guaranteeorg_currency", view.getModel().getValue("filter_statdim"));
        assertEquals(2, ((DynamicObjectCollection) view.getModel().getValue("filter_guarantee")).size());
        assertEquals("11", view.getPageCache().get("filter_guaranteeorgid"));
        // org 11 guarantees K2 (USD) and K6 (CNY); K1 is guaranteed by org 10
        assertEquals(Arrays.asList("K6", "K2"), column(view, "billno"));
    }

    @Test
    void editingTheTotalFlagOrDimensionSetsSubtotalsAndQueriesAgain() {
        ReportView view = open("detail", "{filter_statdim:'guaranteeorg_currency'}", null);
        // Without the total flag the six contracts give six plain rows.
        assertEquals(6, rows(view).size());
        view.edit("filter_istotal", true);
        // Checking filter_istotal turns on subtotals for this dimension and queries again, adding
        // a 小计 row after each of the six groups.
        assertEquals(true, view.getModel().getValue("filter_isshowsubtotal"));
        assertEquals(Arrays.asList("Carol", "小计", "P", "小计", "C1", "小计", "C1", "小计", "C2", "小计", "Partner", "小计"),
                column(view, "guaranteeorgtext"));
        // Switching to guaranteeorg turns subtotals off although filter_istotal is still checked,
        // and the six plain rows return.
        view.edit("filter_statdim", "guaranteeorg");
        assertEquals(false, view.getModel().getValue("filter_isshowsubtotal"));
        assertEquals(6, rows(view).size());
        // Clearing the dimension also turns subtotals off, and the query stops at the
        // missing-dimension tip.
        view.edit("filter_statdim", null);
        assertEquals(false, view.getModel().getValue("filter_isshowsubtotal"));
        assertEquals(GmReportResConst.getGmReportResConst2(), view.getTips().get(0));
    }

    /**
     * Field keys of the list's columns in display order, read from the report list control.
     */
    private static List<String> columns(ReportView view) {
        return ((ReportList) view.getControl("reportlistap")).getColumns().stream()
                .map(column -> ((ReportColumn) column).getFieldKey()).collect(Collectors.toList());
    }

    @Test
    void columnsFollowTheDimension() {
        // Each dimension leads with its own id field, then billno, then its text; the guarantor
        // dimension shows the guarantor ratio and amount and hides the guaranteed ones.
        List<String> byGuarantor = columns(open("detail", "{filter_statdim:'guaranteeorg_currency'}", null));
        assertEquals(Arrays.asList("guaranteeorg", "billno", "guaranteeorgtext", "currency", "currencytext"), byGuarantor.subList(0, 5));
        assertTrue(byGuarantor.containsAll(Arrays.asList("gratio", "gamount")));
        assertFalse(byGuarantor.contains("regratio") || byGuarantor.contains("regamount"));

        // The guaranteed dimension swaps them: regratio and regamount show, gratio and gamount are
        // hidden.
        List<String> byGuaranteed = columns(open("detail", "{filter_statdim:'guaranteedorg'}", null));
        assertEquals(Arrays.asList("guaranteedorg", "billno", "guaranteedorgtext"), byGuaranteed.subList(0, 3));
        assertTrue(byGuaranteed.containsAll(Arrays.asList("regratio", "regamount")));
        assertFalse(byGuaranteed.contains("gratio") || byGuaranteed.contains("gamount"));

        // The creditor dimension shows neither ratio.
        List<String> byCreditor = columns(open("detail", "{filter_statdim:'creditor'}", null));
        assertFalse(byCreditor.contains("gratio") || byCreditor.contains("regratio"));
    }

    @Test
    void billnoLinkOpensTheContractReadOnlyInANewTab() {
        ReportView view = open("detail", "{}", null);
        ReportList list = (ReportList) view.getControl("reportlistap");
        // A click on a column other than billno opens nothing.
        list.click(1, "creditortext");
        assertTrue(view.getShownForms().isEmpty());
        // A billno click opens that row's contract, keyed by the row's id, in view status on a new
        // main tab.
        list.click(1, "billno");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("gm_guaranteecontract", shown.getFormId());
        assertEquals(rows(view).get(1).get("id"), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }
}
