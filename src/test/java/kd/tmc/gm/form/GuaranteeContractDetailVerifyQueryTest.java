/*
 * Checks the detail report's query checks: each case breaks one filter of the common set and
 * expects its single tip and an empty list, and a drill-down open shows that the date checks are
 * skipped.
 */
package kd.tmc.gm.form;

import static kd.tmc.gm.Reports.open;
import static kd.tmc.gm.Reports.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.util.Collections;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.report.ReportView;
import kd.tmc.gm.constant.GmReportResConst;

class GuaranteeContractDetailVerifyQueryTest {

    /**
     * The third case moves the begin date past the common cutoff and the fourth puts the end date
     * before the begin date; the rest each clear one required filter.
     */
    static Stream<Arguments> missingOrWrongFilters() {
        return Stream.of(
                arguments("{filter_statdim:null}", GmReportResConst.getGmReportResConst2()),
                arguments("{filter_cutoffdate:null}", GmReportResConst.getGmReportResConst6()),
                arguments("{filter_begindate:'2026-07-01'}", GmReportResConst.getGmReportResConst7()),
                arguments("{filter_begindate:'2026-03-01',filter_enddate:'2026-02-01'}", GmReportResConst.getGmReportResConst8()),
                arguments("{filter_currencyunit:null}", GmReportResConst.getGmReportResConst1()),
                arguments("{filter_statcurrency:null}", GmReportResConst.getGmReportResConst3()),
                arguments("{filter_dutycurrency:null}", GmReportResConst.getGmReportResConst44()));
    }

    @ParameterizedTest
    @MethodSource("missingOrWrongFilters")
    void eachShowsItsTipAndNoRows(String fields, String tip) {
        ReportView view = open("detail", fields, null);
        // The tip list must hold just this tip, and no rows are loaded.
        assertEquals(Collections.singletonList(tip), view.getTips());
        assertTrue(rows(view).isEmpty());
    }

    @Test
    void drillDownSkipsTheDateChecks() {
        // The begin date lies after the cutoff, which the third case rejects, yet the drill-down
        // shows no tip and org 90's two rows; the empty filter_guaranteeid list does not narrow
        // them.
        ReportView view = open("detail", "{filter_org:[{id:90}],filter_begindate:'2026-07-01'}",
                "{detail:true,filter_guaranteeid:[],filter_statdim:'guaranteeorg',filter_cutoffdate:'2026-06-30',filter_currencyunit:'1'}");
        assertTrue(view.getTips().isEmpty());
        assertEquals(2, rows(view).size());
    }
}
