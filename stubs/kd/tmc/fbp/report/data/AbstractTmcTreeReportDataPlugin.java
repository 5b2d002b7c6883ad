/*
 * Stand-in for the treasury base library (kd.tmc.fbp): the base of tree report data plug-ins. query
 * runs queryDataSet, converts or scales its amounts, orders it by groupFields with optional
 * subtotal and total rows, and hands it to reDealResultDataSet. The helpers build subtotal and
 * total rows and roll amounts up a tree. Tree rows carry rowid and pid (the root's pid is 0),
 * isgroupnode ('1' for a parent node) and level (1 at the root); sumlevel marks detail rows 0,
 * subtotal rows 1 and total rows 2.
 */
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractReportListDataPlugin {
    private static final String SUBTOTAL_CAPTION = "小计";
    private static final String TOTAL_CAPTION = "合计";

    protected String sumField = "sumlevel";

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        return dataSet;
    }

    public List<String> groupFields() {
        return Collections.emptyList();
    }

    public List<String> sumAmountFields() {
        return Collections.emptyList();
    }

    protected List<String> orinalAmountField() {
        return Collections.emptyList();
    }

    public String sumNameField() {
        return null;
    }

    protected boolean isNeedDimCurrency() {
        return true;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        DataSet ds = queryDataSet(queryParam);
        if (ds != null && !ds.isEmpty()) {
            Map<String, Object> paramMap = transQueryParam(queryParam);
            ds = isNeedDimCurrency() ? addExchangeRateAndCurrencyUnit(ds, paramMap) : divideByCurrencyUnit(ds, paramMap);
            List<String> groups = groupFields();
            if (!groups.isEmpty()) {
                ds = ds.orderBy(groups.toArray(new String[0]));
                DataSet total = Boolean.TRUE.equals(paramMap.get("filter_isshowtotal")) ? addAllTotalDataSet(ds, sumAmountFields(), sumNameField()) : null;
                if (Boolean.TRUE.equals(paramMap.get("filter_isshowsubtotal"))) {
                    ds = withSubTotals(ds, groups);
                }
                if (total != null) {
                    ds = ds.union(total);
                }
            }
        }
        return reDealResultDataSet(ds, queryParam);
    }

    /** Puts each group's subtotal row right after the group's rows, which ds holds together. */
    private DataSet withSubTotals(DataSet ds, List<String> groups) {
        String[] names = ds.getRowMeta().getFieldNames();
        Iterator<Row> subTotals = addSubTotalDataSet(ds, groups, sumAmountFields(), sumNameField()).iterator();
        DataSetBuilder builder = builder(ds.getRowMeta());
        List<Object> key = null;
        for (Row row : ds) {
            List<Object> rowKey = groups.stream().map(row::get).collect(Collectors.toList());
            if (key != null && !key.equals(rowKey)) {
                builder.append(values(subTotals.next(), names));
            }
            key = rowKey;
            builder.append(values(row, names));
        }
        builder.append(values(subTotals.next(), names));
        return builder.build();
    }

    private static Object[] values(Row row, String[] names) {
        return Arrays.stream(names).map(row::get).toArray();
    }

    private static DataSetBuilder builder(RowMeta meta) {
        return Algo.create("TmcTreeReport").createDataSetBuilder(meta);
    }

    private static Object add(Object a, Object b) {
        return a == null ? b : b == null ? a : Expr.arith('+', a, b);
    }

    /** Adds the row's sumFields values to the total, which has the row's columns. */
    private static void sumInto(Object[] total, List<String> names, List<String> sumFields, Row row) {
        sumFields.forEach(field -> total[names.indexOf(field)] = add(total[names.indexOf(field)], row.get(field)));
    }

    /** The divisor of filter_currencyunit ("1", "1000", "10000"); an empty unit is 1. */
    private static String currencyUnit(Map<String, Object> paramMap) {
        Object unit = paramMap.get("filter_currencyunit");
        return EmptyUtil.isEmpty(unit) ? "1" : new BigDecimal(String.valueOf(unit)).toPlainString();
    }

    private DataSet divideByCurrencyUnit(DataSet ds, Map<String, Object> paramMap) {
        String unit = currencyUnit(paramMap);
        List<String> fields = orinalAmountField();
        return ds.updateFields(fields.toArray(new String[0]), fields.stream().map(field -> field + "/" + unit).toArray(String[]::new));
    }

    /** A new map of every filter item's name to its value. */
    protected Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }

    /** The ids of the orgs chosen in filter_org: a collection of records, a record, or ids. */
    protected List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
        FilterItemInfo item = queryParam.getFilter().getFilterItem("filter_org");
        Object value = item == null ? null : item.getValue();
        Collection<?> orgs = value instanceof Collection ? (Collection<?>) value
                : value == null ? Collections.emptyList() : Collections.singletonList(value);
        return orgs.stream().map(org -> ((Number) (org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org)).longValue())
                .collect(Collectors.toList());
    }

    /**
     * Adds tarcurrency and rate (from each row's currency into filter_statcurrency, at today's
     * date), divides each orinalAmountField by the currency unit and adds its twin field_report,
     * the original value times the rate divided by the unit.
     */
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet ds, Map<String, Object> paramMap) {
        Long tarCurrencyId = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        List<Long> currencyIds = new ArrayList<>();
        ds.forEach(row -> {
            if (row.get("currency") != null) {
                currencyIds.add(row.getLong("currency"));
            }
        });
        DataSet rates = TmcBusinessBaseHelper.getExChangeDataSet(currencyIds, tarCurrencyId, TmcOrgDataHelper.getCurrentOrgId(), DateUtils.getCurrentDate(), false);
        String unit = currencyUnit(paramMap);
        List<String> fields = orinalAmountField();
        DataSet withRate = ds.leftJoin(rates).on("currency", "tarcurrency")
                .select(ds.getRowMeta().getFieldNames(), new String[]{"tarcurrency", "rate"}).finish()
                .addFields(fields.stream().map(field -> field + "*rate/" + unit).toArray(String[]::new),
                        fields.stream().map(field -> field + "_report").toArray(String[]::new));
        return divideByCurrencyUnit(withRate, paramMap);
    }

    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groups, List<String> sumFields, String totalField) {
        return addSubTotalDataSet(ds, groups, sumFields, totalField, SUBTOTAL_CAPTION);
    }

    /**
     * One row per distinct value of the group columns (one in all when groups is empty), with ds's
     * columns: the group columns keep their value, sumFields are summed over the group, totalField
     * holds the caption, sumlevel is 1, every other column is null.
     */
    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groups, List<String> sumFields, String totalField, String caption) {
        List<String> names = Arrays.asList(ds.getRowMeta().getFieldNames());
        Map<List<Object>, Object[]> totals = new LinkedHashMap<>();
        for (Row row : ds) {
            Object[] total = totals.computeIfAbsent(groups.stream().map(row::get).collect(Collectors.toList()), key -> {
                Object[] values = new Object[names.size()];
                groups.forEach(group -> values[names.indexOf(group)] = row.get(group));
                return values;
            });
            sumInto(total, names, sumFields, row);
        }
        DataSetBuilder builder = builder(ds.getRowMeta());
        for (Object[] total : totals.values()) {
            builder.append(caption(total, names, totalField, caption, 1L));
        }
        return builder.build();
    }

    private Object[] caption(Object[] total, List<String> names, String totalField, String caption, long level) {
        total[names.indexOf(totalField)] = caption;
        if (names.contains(sumField)) {
            total[names.indexOf(sumField)] = level;
        }
        return total;
    }

    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, String totalField) {
        return addAllTotalDataSet(ds, sumFields, null, totalField, TOTAL_CAPTION);
    }

    /**
     * One row with ds's columns: sumFields added up over the detail rows (sumlevel 0) at the root
     * (pid 0) that pass filter, totalField holding the caption, sumlevel 2, the rest null.
     */
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, String filter, String totalField, String caption) {
        List<String> names = Arrays.asList(ds.getRowMeta().getFieldNames());
        Object[] total = new Object[names.size()];
        for (Row row : filter == null ? ds : ds.filter(filter)) {
            boolean detail = !names.contains(sumField) || Expr.eq(row.get(sumField), 0L);
            if (detail && (!names.contains("pid") || "0".equals(row.getString("pid")))) {
                sumInto(total, names, sumFields, row);
            }
        }
        return builder(ds.getRowMeta()).append(caption(total, names, totalField, caption, 2L)).build();
    }

    /**
     * The tree's rows with rowid, pid, isgroupnode, level, sumlevel, then customFields, then
     * sumFields; each node's sumFields become its own value plus all its descendants', and its
     * level its depth.
     */
    protected DataSet getSumDataSetByLevel(DataSet treeDs, List<String> sumFields, String customFields) {
        DataSet ds = treeDs.select("rowid,pid,isgroupnode,level," + sumField + "," + customFields + "," + String.join(",", sumFields));
        String[] names = ds.getRowMeta().getFieldNames();
        Map<String, String> parentOf = new HashMap<>();
        ds.forEach(row -> parentOf.putIfAbsent(row.getString("rowid"), row.getString("pid")));
        Map<String, Object[]> below = new HashMap<>();
        for (Row row : ds) {
            Set<String> seen = new HashSet<>(Collections.singleton(row.getString("rowid")));
            for (String id = row.getString("pid"); parentOf.containsKey(id) && seen.add(id); id = parentOf.get(id)) {
                Object[] sums = below.computeIfAbsent(id, key -> new Object[sumFields.size()]);
                for (int i = 0; i < sums.length; i++) {
                    sums[i] = add(sums[i], row.get(sumFields.get(i)));
                }
            }
        }
        DataSetBuilder builder = builder(ds.getRowMeta());
        for (Row row : ds) {
            Object[] values = values(row, names);
            String id = row.getString("rowid");
            values[3] = DataSetHelper.depth(parentOf, id);
            Object[] sums = below.getOrDefault(id, new Object[sumFields.size()]);
            for (int i = 0; i < sums.length; i++) {
                int at = names.length - sums.length + i;
                values[at] = add(values[at], sums[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * For each group node whose own row carries an amount, a leaf under it with that own amount
     * and the node's other values: a new rowid, isgroupnode '0', one level deeper, subsort 0, in
     * sumDataSet's columns.
     */
    protected DataSet getSubDataSet(DataSet treeDs, List<String> sumFields, DataSet sumDataSet) {
        Map<String, Long> levels = new HashMap<>();
        sumDataSet.forEach(row -> levels.put(row.getString("rowid"), row.getLong("level")));
        List<String> treeNames = Arrays.asList(treeDs.getRowMeta().getFieldNames());
        String[] names = sumDataSet.getRowMeta().getFieldNames();
        DataSetBuilder builder = builder(sumDataSet.getRowMeta());
        for (Row row : treeDs) {
            if (!"1".equals(row.getString("isgroupnode")) || sumFields.stream().allMatch(field -> EmptyUtil.isEmpty(row.get(field)))) {
                continue;
            }
            Map<String, Object> leaf = new HashMap<>();
            treeNames.forEach(name -> leaf.put(name, row.get(name)));
            leaf.put("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()));
            leaf.put("pid", row.get("rowid"));
            leaf.put("isgroupnode", "0");
            leaf.put("level", levels.get(row.getString("rowid")) + 1);
            leaf.put("subsort", 0L);
            builder.append(Arrays.stream(names).map(leaf::get).toArray());
        }
        return builder.build();
    }

    /** Keeps the rows where some sumFields value is set and not zero, and adds parentid (the pid). */
    protected DataSet removeNoDataTreeDs(DataSet ds, List<String> sumFields) {
        return ds.filter(sumFields.stream().map(field -> "(" + field + " is not null and " + field + " != 0)").collect(Collectors.joining(" or ")))
                .addField("pid", "parentid");
    }

    /** id, rowid, name, pid (the parentField reference), isgroupnode '0' and level of the records with those ids. */
    protected DataSet getBaseDataSetOfChilds(Set<Long> ids, String entity, String parentField) {
        return QueryServiceHelper.queryDataSet(getClass().getName() + entity, entity,
                "id,id rowid,name," + parentField + " pid,'0' isgroupnode,1 level", new QFilter[]{new QFilter("id", QCP.in, ids)}, null);
    }

    /** rowid, name, pid (0 at a root), isgroupnode '1' and level of the records with those ids and all their ancestors. */
    protected DataSet getBaseDataSetOfParent(Set<Long> ids, String entity) {
        Set<Long> all = new HashSet<>(ids);
        while (true) {
            DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + entity, entity,
                    "id rowid,name,case when parent = null then 0 else parent end pid,'1' isgroupnode,1 level",
                    new QFilter[]{new QFilter("id", QCP.in, all)}, null);
            boolean grown = false;
            for (Row row : ds) {
                grown |= row.getLong("pid") != 0 && all.add(row.getLong("pid"));
            }
            if (!grown) {
                return ds;
            }
        }
    }
}
