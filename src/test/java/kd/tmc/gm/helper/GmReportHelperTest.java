/*
 * Unit-tests the static helpers that turn report filters into query conditions, with no report
 * opened. Conditions are evaluated in memory against plain maps from property path to value, so
 * each test states the paths a helper reads. The date-range cases compute their expected bounds
 * from today's date and so follow the clock; the rest use fixed dates, ids and type names. Null
 * entries in a filter list count as no condition.
 */
package kd.tmc.gm.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.DataSetHelper;

class GmReportHelperTest {

    /**
     * Midnight of the day in the system zone, the form every date value in these tests takes.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A record read by property path, from alternating paths and values. */
    private static Map<String, Object> record(Object... pathsAndValues) {
        // Pairs are read in order, so an odd number of arguments fails with an index error at the
        // last path.
        Map<String, Object> record = new HashMap<>();
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            record.put((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        return record;
    }

    private static boolean passes(List<QFilter> filters, Map<String, Object> record) {
        // Null entries are skipped, so a helper that appends null adds no condition; the record
        // passes only if every other filter accepts it.
        return filters.stream().filter(Objects::nonNull).allMatch(filter -> filter.test(record::get));
    }

    private static boolean passes(QFilter filter, LocalDate day) {
        // Wraps one day as the bizdate field, the field every date-range filter here is built on.
        return filter.test(record("bizdate", date(day))::get);
    }

    private static void assertRange(String range, LocalDate first, LocalDate last) {
        // Prefix r and empty params, since the named periods need no custom bounds.
        QFilter filter = GmReportHelper.buildDateRangesFilter(range, "bizdate", "r", new HashMap<>());
        // Both ends are inclusive, while the day before the first and the day after the last fail.
        assertTrue(passes(filter, first) && passes(filter, last), range);
        assertFalse(passes(filter, first.minusDays(1)) || passes(filter, last.plusDays(1)), range);
    }

    @Test
    void buildDateRangesFilterBoundsEachNamedPeriod() {
        LocalDate today = LocalDate.now();
        // First day of the quarter: in month 5, (5 - 1) / 3 * 3 + 1 = 4, so day 1 of month 4.
        LocalDate quarter = today.withMonth((today.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1);
        // next() is strictly after today, so on a Monday this is a week ahead and this week runs
        // from today to Sunday; weeks run Monday to Sunday.
        LocalDate nextMonday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        assertRange("thismonth", today.withDayOfMonth(1), today.with(TemporalAdjusters.lastDayOfMonth()));
        assertRange("thisquarter", quarter, quarter.plusMonths(3).minusDays(1));
        assertRange("thisyear", today.withDayOfYear(1), today.with(TemporalAdjusters.lastDayOfYear()));
        assertRange("nextmonth", today.plusMonths(1).withDayOfMonth(1), today.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth()));
        assertRange("nextweek", nextMonday, nextMonday.plusDays(6));
        assertRange("thisweek", nextMonday.minusDays(7), nextMonday.minusDays(1));
    }

    @Test
    void customRangeTakesEitherBoundAndOtherValuesGiveNoFilter() {
        Map<String, Object> params = new HashMap<>();
        // Custom bounds are read from the prefix plus _startdate and _enddate.
        params.put("r_startdate", date(LocalDate.of(2026, 1, 1)));
        QFilter from = GmReportHelper.buildDateRangesFilter("custom", "bizdate", "r", params);
        // A start alone leaves the range open at the top.
        assertTrue(passes(from, LocalDate.of(2030, 1, 1)) && !passes(from, LocalDate.of(2025, 12, 31)));
        params.put("r_enddate", date(LocalDate.of(2026, 2, 1)));
        QFilter between = GmReportHelper.buildDateRangesFilter("custom", "bizdate", "r", params);
        // With both bounds the end date itself still passes and the next day fails.
        assertTrue(passes(between, LocalDate.of(2026, 2, 1)) && !passes(between, LocalDate.of(2026, 2, 2)));
        params.remove("r_startdate");
        // An end alone leaves the range open at the bottom.
        assertTrue(passes(GmReportHelper.buildDateRangesFilter("custom", "bizdate", "r", params), LocalDate.of(2000, 1, 1)));
        // With neither bound, an unknown period name or an empty name, no filter is built.
        assertNull(GmReportHelper.buildDateRangesFilter("custom", "bizdate", "r", new HashMap<>()));
        assertNull(GmReportHelper.buildDateRangesFilter("lastcentury", "bizdate", "r", params));
        assertNull(GmReportHelper.buildDateRangesFilter("", "bizdate", "r", params));
    }

    @Test
    void guaranFilterReadsCachedIdsAndTheFreeTextOnlyForTheOtherType() {
        // Cached guarantor ids come as comma-joined text; the guaranteed side uses type other with
        // text X, and the creditor side a bank type with text Y.
        Map<String, Object> params = record("filter_guaranteeorgid", "11,12", "filter_reguatype", "other", "filter_reguatext", "X",
                "filter_creditortype", "tmc_bank", "filter_creditortext", "Y");
        List<QFilter> filters = new ArrayList<>();
        GmReportHelper.getGuaranFilter(params, filters);
        // The contract's creditor text Z differs from Y yet passes, because free text is compared
        // only when the type is other.
        Map<String, Object> contract = record("entry_guaranteeorg.a_guaranteeorg", 12L, "entry_guaranteedorg.b_reguaranteetype", "other",
                "entry_guaranteedorg.b_guaranteedorgtext", "X", "creditortype", "tmc_bank", "creditortext", "Z");
        assertTrue(passes(filters, contract));
        // With type other the guaranteed text must match, so W fails.
        contract.put("entry_guaranteedorg.b_guaranteedorgtext", "W");
        assertFalse(passes(filters, contract));
        contract.put("entry_guaranteedorg.b_guaranteedorgtext", "X");
        // Org 13 is not among the cached 11 and 12, so the contract fails.
        contract.put("entry_guaranteeorg.a_guaranteeorg", 13L);
        assertFalse(passes(filters, contract));
    }

    @Test
    void typeFilterWidensTmcOrgToOrg() {
        // tmc_org also accepts bos_org, so both kinds of org pass.
        QFilter orgs = GmReportHelper.getTypeFilter("t", "tmc_org");
        assertTrue(orgs.test(record("t", "bos_org")::get) && orgs.test(record("t", "tmc_org")::get));
        // Other types match only themselves: tmc_bank does not take tmc_otherbank.
        assertFalse(GmReportHelper.getTypeFilter("t", "tmc_bank").test(record("t", "tmc_otherbank")::get));
        // An empty type yields no filter.
        assertNull(GmReportHelper.getTypeFilter("t", ""));
    }

    @Test
    void rootTypeFieldsGiveEveryColumnAConstant() {
        // Leaves have three columns of three types; the parents have only name.
        DataSet leaves = DataSetHelper.createEmptyDataSet(new String[]{"id", "begindate", "guaranteeorg"},
                new DataType[]{DataType.LongType, DataType.DateType, DataType.StringType});
        DataSet parents = DataSetHelper.createEmptyDataSet(new String[]{"name"}, new DataType[]{DataType.StringType});
        // Selecting the generated expressions from the parents gives the leaves' column names in
        // the same order.
        assertArrayEquals(leaves.getRowMeta().getFieldNames(),
                parents.select(GmReportHelper.genRootTypeFileds(leaves, "guaranteeorg_currency")).getRowMeta().getFieldNames());
    }

    @Test
    void baseIdsParseEachPart() {
        // Each comma-separated part becomes a Long.
        assertEquals(Arrays.asList(101L, 102L), GmReportHelper.getBaseIds("101,102"));
        // An empty string throws rather than giving an empty list.
        assertThrows(NumberFormatException.class, () -> GmReportHelper.getBaseIds(""));
    }

    @Test
    void dateFilterAlwaysPassesContractsWithoutABeginDate() {
        // Begin date as the first item, cutoff as the second.
        QFilter filter = GmReportHelper.getDateFilter(new FilterItemInfo("b", date(LocalDate.of(2026, 1, 1))),
                new FilterItemInfo("c", date(LocalDate.of(2026, 6, 30))));
        // A record without begindate passes.
        assertTrue(filter.test(record()::get));
        // A begindate on the cutoff passes; one before the begin date or after the cutoff fails.
        assertTrue(filter.test(record("begindate", date(LocalDate.of(2026, 6, 30)))::get));
        assertFalse(filter.test(record("begindate", date(LocalDate.of(2025, 12, 31)))::get));
        assertFalse(filter.test(record("begindate", date(LocalDate.of(2026, 7, 1)))::get));
    }

    @Test
    void orgFilterMatchesTheOrgOrAnEntryAndNothingWithoutOrgs() {
        List<QFilter> filters = new ArrayList<>();
        // Org 10 matches through the contract's org or its entries.
        GmReportHelper.getOrgFilter(Collections.singletonList(10L), filters);
        // Only the guaranteed-org entry holds 10 while org.id is 20, and the record still passes.
        assertTrue(passes(filters, record("org.id", 20L, "entry_guaranteedorg.b_guaranteedorg", 10L)));
        // A record whose org and guarantor entry both differ fails.
        assertFalse(passes(filters, record("org.id", 20L, "entry_guaranteeorg.a_guaranteeorg", 30L)));
        List<QFilter> none = new ArrayList<>();
        GmReportHelper.getOrgFilter(Collections.emptyList(), none);
        // With no orgs the helper still adds a condition, one that even org 10 fails, so nothing
        // is listed.
        assertFalse(passes(none, record("org.id", 10L)));
    }

    @Test
    void dealFilterTurnsEachValueKindIntoItsCondition() {
        // Two currencies with ids 1 and 2, and a collection holding only the second.
        DynamicObjectCollection two = new DynamicObjectCollection();
        two.add(new DynamicObject(record("id", 1L)));
        two.add(new DynamicObject(record("id", 2L)));
        DynamicObjectCollection one = new DynamicObjectCollection();
        one.add(two.get(1));
        List<QFilter> filters = new ArrayList<>();
        // A null value adds no filter.
        GmReportHelper.dealFilter(filters, "currency", new FilterItemInfo("f", null));
        assertTrue(filters.isEmpty());
        // A collection, a one-item collection, a single object and a bare id each add one filter,
        // in order 0 to 3; all of them accept id 2.
        GmReportHelper.dealFilter(filters, "currency", new FilterItemInfo("f", two));
        GmReportHelper.dealFilter(filters, "currency", new FilterItemInfo("f", one));
        GmReportHelper.dealFilter(filters, "currency", new FilterItemInfo("f", two.get(1)));
        GmReportHelper.dealFilter(filters, "currency", new FilterItemInfo("f", 2L));
        assertTrue(passes(filters, record("currency", 2L)));
        // Filters 1 and 2 hold only id 2 and reject id 1, while filter 0 takes both ids.
        assertFalse(filters.get(1).test(record("currency", 1L)::get) || filters.get(2).test(record("currency", 1L)::get));
        assertTrue(filters.get(0).test(record("currency", 1L)::get));
    }
}
