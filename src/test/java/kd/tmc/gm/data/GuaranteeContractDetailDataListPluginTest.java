/*
 * Checks the detail report's rows through the shared Reports helper, which opens the report with
 * the common filters and lets each test override some of them. The tests cover how the duty amount
 * is priced and converted into the duty currency, which side's ratio each dimension fills, and how
 * the closed flag, begin and end dates, currency unit and creditor dimension narrow or scale the
 * rows.
 */
package kd.tmc.gm.data;

import static kd.tmc.gm.Reports.assertAmount;
import static kd.tmc.gm.Reports.column;
import static kd.tmc.gm.Reports.open;
import static kd.tmc.gm.Reports.row;
import static kd.tmc.gm.Reports.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;

class GuaranteeContractDetailDataListPluginTest {
    /**
     * Narrows the common filters to org 70 and adds a begin date, so contracts that begin earlier,
     * such as K11, fall out.
     */
    private static final String ORG_70 = "filter_org:[{id:70}],filter_begindate:'2026-01-01'";

    @Test
    void dutyAmountPricesEachSourceBillAtTheCutoffDate() {
        ReportView view = open("detail", "{filter_org:[{id:90}]}", null);
        // Two rows, one for each guarantor org, 91 and 90; for 91 the balances add up as 800 + 500
        // + 800 + 300 + 600 + 700 + 90 = 3790, and half of that gives 1895.
        assertEquals(2, rows(view).size());
        // loan 1000-200, debt 800-200-100, credit 1100-300, lease 500-200, draft 600 (400 split),
        // letter 700 (900 claimed before the cutoff), stored 90: 3790, at ratio 50
        assertAmount(1895, row(view, "guaranteeorg", "91").get("dutyamount"));
        // K9 is a cross guarantee, and org 90 is its own org
        assertAmount(0, row(view, "guaranteeorg", "90").get("dutyamount"));
    }

    @Test
    void guarantorAndGuaranteedViewsGiveTheDutyAmountInTheDutyCurrency() {
        List<DynamicObject> guarantor = rows(open("detail", "{" + ORG_70 + ",filter_dutycurrency:{id:2}}", null));
        // Only K7 is left for org 70 under the common guarantor dimension.
        assertEquals(1, guarantor.size());
        // K7's balance of 800 CNY is 100 USD
        assertAmount(100, guarantor.get(0).get("dutyamount"));
        // In the guarantor view only gratio is filled, so 100 USD at 100 percent keeps the duty
        // amount at 100 while regratio stays 0.
        assertAmount(100, guarantor.get(0).get("gratio"));
        assertAmount(0, guarantor.get(0).get("regratio"));
        // Flags come back as longs, 1 or 0: K7 counts as delayed and not closed.
        assertEquals(1L, guarantor.get(0).get("delayed"));
        assertEquals(0L, guarantor.get(0).get("closed"));
        // The duty currency column holds the chosen currency id 2, compared as text.
        assertEquals("2", guarantor.get(0).get("dutycurrency").toString());

        // Under the guaranteed dimension the ratio moves to regratio: 100 USD at 80 percent gives
        // a duty amount of 80, and gratio drops to 0.
        DynamicObject guaranteed = rows(open("detail", "{" + ORG_70 + ",filter_dutycurrency:{id:2},filter_statdim:'guaranteedorg'}", null)).get(0);
        assertEquals(71L, guaranteed.get("guaranteedorg"));
        assertAmount(80, guaranteed.get("dutyamount"));
        assertAmount(80, guaranteed.get("regratio"));
        assertAmount(0, guaranteed.get("gratio"));
    }

    @Test
    void closedContractsAndDateFiltersChooseTheRows() {
        // K10 closed before the cutoff, K11 begins before the begin date and K12 after the cutoff
        ReportView view = open("detail", "{" + ORG_70 + ",filter_closed:true}", null);
        // With filter_closed checked the closed K8 joins K7, while K10, K11 and K12 stay out for
        // the reasons above.
        assertEquals(Arrays.asList("K7", "K8"), column(view, "billno"));
        assertEquals(1L, row(view, "billno", "K8").get("closed"));
        // Unchecked, the closed K8 drops out.
        assertEquals(Arrays.asList("K7"), column(open("detail", "{" + ORG_70 + "}", null), "billno"));
        // Adding an end date with the closed box still checked leaves only K7, so the end date
        // cuts K8 as well.
        assertEquals(Arrays.asList("K7"), column(open("detail", "{" + ORG_70 + ",filter_closed:true,filter_enddate:'2026-12-31'}", null), "billno"));
    }

    @Test
    void currencyUnitDividesTheAmounts() {
        // Unit '10' divides by ten, so the expected 100 is K7's amount of 1000 at unit 1.
        assertAmount(100, rows(open("detail", "{" + ORG_70 + ",filter_currencyunit:'10'}", null)).get(0).get("amount"));
    }

    @Test
    void creditorDimensionDropsBlankCreditorTexts() {
        // K8 shows under the guarantor dimension with the closed box checked but drops out here,
        // which the test name puts down to its blank creditor text.
        assertEquals(Arrays.asList("K7"), column(open("detail", "{" + ORG_70 + ",filter_closed:true,filter_statdim:'creditor'}", null), "billno"));
    }
}
