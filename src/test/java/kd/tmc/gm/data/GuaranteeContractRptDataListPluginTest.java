/*
 * Checks the summary contract report, opened through the shared Reports helper with the common
 * org, dimension, cutoff and CNY statistics filters. One test reads the flat creditor-and-currency
 * list with its subtotal and total rows, two read the org and creditor trees with their category
 * and total rows, and the last shows that an empty org choice yields no rows. Report amounts
 * follow the stated rate of 7 CNY per USD.
 */
package kd.tmc.gm.data;

import static kd.tmc.gm.Reports.assertAmount;
import static kd.tmc.gm.Reports.column;
import static kd.tmc.gm.Reports.open;
import static kd.tmc.gm.Reports.row;
import static kd.tmc.gm.Reports.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;

class GuaranteeContractRptDataListPluginTest {

    @Test
    void listByCreditorAndCurrencyConvertsMergesFreeTextCreditorsAndTotals() {
        // The free-text creditors come first under 其他, then each creditor's currency rows; each
        // group is followed by a 小计 subtotal row and the list ends with 合计.
        List<DynamicObject> rows = rows(open("contract", "{filter_statdim:'creditor_currency',filter_istotal:true}", null));
        assertEquals(Arrays.asList("其他", "小计", "BankA", "BankA", "小计", "BankB", "小计", "Trust", "小计", "合计"),
                Arrays.asList(rows.stream().map(row -> row.get("creditortext")).toArray()));
        // K4 (200 CNY) and K5 (10 USD) have free-text creditors
        assertAmount(270, rows.get(0).get("amount_report"));
        // The merged free-text row spans two currencies, so it keeps no currency and a creditor id
        // of 0; its report amount is 200 + 10 × 7 = 270.
        assertNull(rows.get(0).get("currency"));
        assertEquals(0L, rows.get(0).get("creditor"));
        // Row 3 is BankA's USD row: 100 USD at 7 CNY per USD gives 700 in the report currency.
        DynamicObject usd = rows.get(3);
        assertEquals(2L, usd.get("currency"));
        assertAmount(100, usd.get("amount"));
        assertAmount(700, usd.get("amount_report"));
        // BankA's subtotal is 1700, so its CNY row holds 1000; subtotals carry sumlevel 1 and the
        // grand total sumlevel 2.
        assertAmount(1700, rows.get(4).get("amount_report"));
        assertEquals(1L, rows.get(4).get("sumlevel"));
        // Of the 2770 whole, 1700 is BankA and 270 the free-text row, leaving 800 for BankB and
        // Trust together.
        assertAmount(2770, rows.get(9).get("amount_report"));
        assertEquals(2L, rows.get(9).get("sumlevel"));
    }

    @Test
    void treeByGuaranteeOrgRollsUpTheOrgViewBesidePartnerAndOtherRows() {
        ReportView view = open("contract", "{filter_statdim:'guaranteeorg',filter_istotal:true}", null);
        // In the org tree the view's parent org 10 is a group node whose 2500 adds its own 1000,
        // org 11's 1000 and org 12's 500.
        DynamicObject parent = row(view, "rowid", "10");
        assertAmount(2500, parent.get("amount_report"));
        assertEquals("1", parent.get("isgroupnode"));
        // Org 10's own contracts sit in a leaf row under it (pid 10, isgroupnode 0), apart from
        // the group node that sums its children.
        DynamicObject ownPart = rows(view).stream().filter(row -> "10".equals(row.get("pid")) && Long.valueOf(10).equals(row.get("guaranteeorg")))
                .findFirst().orElseThrow(AssertionError::new);
        assertAmount(1000, ownPart.get("amount_report"));
        assertEquals("0", ownPart.get("isgroupnode"));
        assertAmount(1000, row(view, "rowid", "11").get("amount_report"));
        // Org 11 is one level below the parent, at level 2.
        assertEquals(2L, row(view, "rowid", "11").get("level"));
        assertAmount(500, row(view, "rowid", "12").get("amount_report"));
        // The 组织 category row repeats the tree's 2500; partner 200 and other 70 lie beside it, and
        // 2500 + 200 + 70 = 2770 is the 合计 row.
        assertAmount(2500, row(view, "guaranteeorgtext", "组织").get("amount_report"));
        assertAmount(200, row(view, "guaranteetype", "bd_bizpartner").get("amount_report"));
        assertAmount(70, row(view, "guaranteetype", "other").get("amount_report"));
        assertAmount(2770, row(view, "guaranteeorgtext", "合计").get("amount_report"));
        // No contract has a bank guarantor, since the totals above already make 2770, and no
        // tmc_bank row is made.
        assertFalse(column(view, "guaranteetype").contains("tmc_bank"));
    }

    @Test
    void treeByCreditorPutsBanksAndInstitutionsUnderTheirCategories() {
        ReportView view = open("contract", "{filter_statdim:'creditor',filter_istotal:true}", null);
        // Under the creditor dimension row 30 is the bank category BankCat, summing its banks 41
        // (1700) and 42 (500) to 2200.
        DynamicObject category = row(view, "rowid", "30");
        assertEquals("BankCat", category.get("creditortext"));
        assertAmount(2200, category.get("amount_report"));
        assertEquals("30", row(view, "rowid", "41").get("pid"));
        assertAmount(1700, row(view, "rowid", "41").get("amount_report"));
        assertAmount(500, row(view, "rowid", "42").get("amount_report"));
        assertAmount(2200, row(view, "creditortext", "银行").get("amount_report"));
        // Row 35 lies outside the bank category and alone makes up the 300 of 金融机构; with 2200 and
        // the 270 of other creditors it gives 2770.
        assertAmount(300, row(view, "rowid", "35").get("amount_report"));
        assertAmount(300, row(view, "creditortext", "金融机构").get("amount_report"));
        assertAmount(270, row(view, "creditortype", "other").get("amount_report"));
        assertAmount(2770, row(view, "creditortext", "合计").get("amount_report"));
    }

    @Test
    void noChosenOrgGivesNoRows() {
        // filter_org set to null clears the common orgs, and the report then shows no rows rather
        // than all orgs.
        assertTrue(rows(open("contract", "{filter_org:null,filter_statdim:'creditor_currency'}", null)).isEmpty());
    }
}
