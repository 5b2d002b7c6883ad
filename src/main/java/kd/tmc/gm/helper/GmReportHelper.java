/*
 * Static helpers that report plugins use to turn filter values into QFilter conditions and to
 * prepare DataSets. getGuaranFilter reads the comma-joined id strings and type values that form
 * plugins put in the custom-param map, and parses them with getBaseIds. The other filter builders
 * either add conditions to a caller's list or return a single QFilter, and some may return null.
 * buildDateRangesFilter turns a named period around the current date into date bounds. The
 * remaining members build select expressions, create an empty bill DataSet with a fixed schema,
 * and collect row ids.
 */
package kd.tmc.gm.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.constant.GmReportResConst;

/**
 * @description 担保管理报表辅助类
 * */

public class GmReportHelper extends AbstractReportFormPlugin {

    /**
     * getBaseIds uses COMMA_SEPARATOR to split id strings such as "101,102".
     */
    public static final String COMMA_SEPARATOR = ",";
    public static final String UNDERLINE_SEPARATOR = "_";

    /**
     * An empty filter value adds nothing to the list. A multi-select collection with one element
     * becomes an equals on its id; with more elements it becomes an "in" over the distinct ids.
     */
    public static void dealFilter(List<QFilter> qFilters, String property, FilterItemInfo filterItemInfo){
        if(EmptyUtil.isNoEmpty(filterItemInfo.getValue())){
            if(filterItemInfo.getValue() instanceof DynamicObjectCollection){
                DynamicObjectCollection col = (DynamicObjectCollection)filterItemInfo.getValue();
                if(col.size() == 1){
                    qFilters.add(new QFilter(property, QCP.equals,col.get(0).getLong("id")));
                }else{
                    Set<Long> ids = new HashSet<>(col.size());
                    for(DynamicObject dynamicObject : col){
                        ids.add(dynamicObject.getLong("id"));
                    }
                    qFilters.add(new QFilter(property, QCP.in,ids));
                }
            }else if(filterItemInfo.getValue() instanceof DynamicObject){
                // A single selected object is matched by its primary key; any other value, String
                // or not, is compared directly.
                qFilters.add(new QFilter(property, QCP.equals,((DynamicObject)filterItemInfo.getValue()).getPkValue()));
            }else if(filterItemInfo.getValue() instanceof String){
                qFilters.add(new QFilter(property, QCP.equals,filterItemInfo.getValue()));
            } else {
                qFilters.add(new QFilter(property, QCP.equals,filterItemInfo.getValue()));
            }
        }
    }
    /**
     * Returns null for an empty value, and getGuaranFilter adds that result without a check, so
     * its list can hold null entries.
     */
    public static QFilter  getTypeFilter(String prop,Object val){
        if (EmptyUtil.isNoEmpty(val)){
            // The TMCORG value is widened to also match the ORG value, giving an "in" over both.
            if (GuaranteeTypeEnum.TMCORG.getValue().equals(val)) {
                return new QFilter(prop, QCP.in, new Object[]{GuaranteeTypeEnum.ORG.getValue(), val});
            }
           return new QFilter(prop, QCP.in, val);
        }
        return null;
    }

    /**
     * Builds a select list that gives each column a constant aliased to its own name. Long and
     * BigDecimal columns get 0. String columns get "name" if groupString contains the field name
     * as a substring, and '' otherwise. Columns of any other type get null.
     */
    public static String genRootTypeFileds(DataSet dataSet , String groupString){
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        DataType[] dataTypes = dataSet.getRowMeta().getDataTypes();
        StringBuilder sb = new StringBuilder();
        // For example, id (Long), guaranteeorg and remark (both String) with groupString
        // "guaranteeorg_currency" give "0 id,name guaranteeorg,'' remark".
        for (int i = 0; i < dataTypes.length; i++) {
            DataType dataType = dataTypes[i];
            String fieldName = fieldNames[i];
            if (dataType instanceof LongType || dataType instanceof BigDecimalType) {
                sb.append("0 ").append(fieldName);
            } else if(dataType instanceof StringType) {
                if (groupString.contains(fieldName)) {
                    sb.append("name ").append(fieldName);
                } else {
                    sb.append("'' ").append(fieldName);
                }
            } else {
                sb.append("null ").append(fieldName);
            }
            if (i != dataTypes.length - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Returns a caption for a base-data type key, and an empty string for unknown keys. "bos_org"
     * and "tmc_org" share the same caption.
     */
    public static String getTotalCaption(String type){
        String caption = "";
        switch (type){
            case "tmc_bank":
                caption = GmReportResConst.getGmReportResConst18();
                break;
            case "tmc_otherbank":
                caption = GmReportResConst.getGmReportResConst19();
                break;
            case "bos_org":
                caption = GmReportResConst.getGmReportResConst21();
                break;
            case "tmc_org":
                caption = GmReportResConst.getGmReportResConst21();
                break;
            case "bd_bizpartner":
                caption = GmReportResConst.getGmReportResConst22();
                break;
            case "other":
                caption = GmReportResConst.getGmReportResConst23();
                break;
            default:
                break;
        }
        return caption;
    }

    /**
     * Maps a dimension to the field that holds its type; any other dimension gives an empty
     * string.
     */
    public static String getType(String type){
        if (EmptyUtil.equals(type,"guaranteeorg")){
            return "guaranteetype";
        }else if (EmptyUtil.equals(type,"creditor")){
            return "creditortype";
        }
        return "";
    }

    /**
     * Named periods are measured from DateUtils.getCurrentDate and use inclusive bounds. The one
     * exception is "thisweek", whose upper bound excludes next Monday. An empty or unknown
     * rangeVal returns null.
     */
    public static QFilter buildDateRangesFilter(String rangeVal, String dateField, String rangeId, Map<String, Object>paramMap){
        Date currentDate = DateUtils.getCurrentDate();
        QFilter qFilter = null;
        if (EmptyUtil.isNoEmpty(rangeVal)) {
            switch (rangeVal) {
                case "thismonth":
                    qFilter = new QFilter(dateField, QCP.large_than_or_equals, DateUtils.getMinMonthDate(currentDate))
                            .and(new QFilter(dateField, QCP.less_than_or_equals, DateUtils.getMaxMonthDate(currentDate)));
                    break;
                case "thisquarter":
                    qFilter = new QFilter(dateField, QCP.large_than_or_equals, DateUtils.getFirstSeasonDate(currentDate))
                            .and(new QFilter(dateField, QCP.less_than_or_equals, DateUtils.getLastSeasonDate(currentDate)));
                    break;
                case "thisyear":
                    qFilter = new QFilter(dateField, QCP.large_than_or_equals,  DateUtils.getFirstDayOfCurYear())
                            .and(new QFilter(dateField, QCP.less_than_or_equals, DateUtils.getLastDayOfCurYear()));
                    break;
                case "nextmonth":
                    qFilter = new QFilter(dateField, QCP.large_than_or_equals, DateUtils.getFirstDateOfNextMonth(currentDate))
                            .and(new QFilter(dateField, QCP.less_than_or_equals, DateUtils.getLastDateOfNextMonth(currentDate)));
                    break;
                case "nextweek":
                    // "nextweek" covers next Monday through the day six days later, which is seven
                    // days with both ends included.
                    Date nextMonday = DateUtils.getNextWeekMonday(currentDate);
                    qFilter = new QFilter(dateField, QCP.large_than_or_equals, nextMonday)
                            .and(new QFilter(dateField, QCP.less_than_or_equals, DateUtils.getNextDay(nextMonday, 6)));
                    break;
                case "thisweek":
                    qFilter = new QFilter(dateField, QCP.large_than_or_equals, DateUtils.getFirstDayOfWeek(currentDate))
                            .and(new QFilter(dateField, QCP.less_than, DateUtils.getNextWeekMonday(currentDate)));
                    break;
                // For "custom" the bounds come from rangeId plus "_startdate" and "_enddate", so
                // rangeId "r" reads "r_startdate" and "r_enddate". Either bound may be missing,
                // and if both are missing the result is null.
                case "custom":
                    Date startDate = (Date) paramMap.get(rangeId + "_startdate");
                    if (startDate != null) {
                        qFilter =  new QFilter(dateField, QCP.large_than_or_equals, startDate);
                    }
                    Date endDate = (Date) paramMap.get(rangeId + "_enddate");
                    if (endDate != null) {
                        QFilter filter = new QFilter(dateField, QCP.less_than_or_equals, endDate);
                        qFilter = qFilter == null ? filter: qFilter.and(filter);
                    }
                    break;
                default:
                    break;
            }
        }
        return qFilter;
    }

    /**
     * Each comma-separated part is parsed as a Long, so "101,102" gives [101, 102]. A blank or
     * non-numeric part, including an empty input string, throws NumberFormatException, which is
     * why callers check for emptiness first.
     */
    public static List<Long> getBaseIds(String idStr){
        String[] split = idStr.split(COMMA_SEPARATOR);
        return Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList());
    }

    /**
     * The result is "begindate is null" OR'd with the range built from the begin and cutoff dates.
     * Rows without a begindate therefore always pass, and only dates that are set are used as
     * bounds.
     */
    public static QFilter getDateFilter(FilterItemInfo beginDateInfo, FilterItemInfo cutOffDateInfo){
        QFilter beginDateFilter = QFilter.isNull("begindate");
        QFilter qFilter;
        QFilter dataFilter = null;
        Date beginDate = (Date) beginDateInfo.getValue();
        if (EmptyUtil.isNoEmpty(beginDate)) {
            dataFilter = new QFilter("begindate", QCP.large_than_or_equals, beginDate);
        }
        Date endDate = (Date) cutOffDateInfo.getValue();
        if(EmptyUtil.isNoEmpty(endDate)) {
            qFilter = new QFilter("begindate", QCP.less_than_or_equals, endDate);
            if (dataFilter != null) {
                dataFilter.and(qFilter);
            } else {
                dataFilter = qFilter;
            }
        }
        if (dataFilter != null) {
            return beginDateFilter.or(dataFilter);
        }
        return beginDateFilter;
    }

    /**
     * A contract matches if its org, any guarantee-org entry or any guaranteed-org entry is in
     * orgIds. An empty list adds "1!=1", so the query returns no rows instead of all rows.
     */
    public static void getOrgFilter(List<Long> orgIds, List<QFilter> filterList){
        if (EmptyUtil.isNoEmpty(orgIds)){
            QFilter orgFilter = new QFilter("org.id", QCP.in, orgIds);
            orgFilter.or(new QFilter("entry_guaranteeorg.a_guaranteeorg", QCP.in, orgIds));
            orgFilter.or(new QFilter("entry_guaranteedorg.b_guaranteedorg", QCP.in, orgIds));
            filterList.add(orgFilter);
        }else {
            filterList.add(QFilter.of("1!=1"));
        }

    }

    /**
     * The keys read here are the ones the form's beforeQuery copies from the page cache. Each id
     * filter is added only when its string is non-empty.
     */
    public static void getGuaranFilter(Map<String, Object>paramMap, List<QFilter> filterList){
        String guaranteeOrgId = (String)paramMap.get("filter_guaranteeorgid");
        String reGuaranteeOrgId = (String) paramMap.get("filter_reguaid");
        String creditorId = (String) paramMap.get("filter_creditorid");
        filterList.add(getTypeFilter("entry_guaranteeorg.a_guaranteetype", paramMap.get("filter_guaranteetype")));
        if (EmptyUtil.isNoEmpty(guaranteeOrgId)) {
            filterList.add(new QFilter("entry_guaranteeorg.a_guaranteeorg", QCP.in, getBaseIds(guaranteeOrgId)));
        }
        filterList.add(getTypeFilter("entry_guaranteedorg.b_reguaranteetype",paramMap.get("filter_reguatype")));
        if(EmptyUtil.isNoEmpty(reGuaranteeOrgId)){
            filterList.add(new QFilter("entry_guaranteedorg.b_guaranteedorg", QCP.in, getBaseIds(reGuaranteeOrgId)));
        }
        // The free-text re-guarantee filter applies only when the type equals the OTHER value and
        // text is given. It uses "in", while the creditor text filter further down uses equals.
        if(GuaranteeTypeEnum.OTHER.getValue().equals(paramMap.get("filter_reguatype")) && EmptyUtil.isNoEmpty(paramMap.get("filter_reguatext"))){
            filterList.add(new QFilter("entry_guaranteedorg.b_guaranteedorgtext", QCP.in,  paramMap.get("filter_reguatext")));
        }
        filterList.add(getTypeFilter("creditortype",paramMap.get("filter_creditortype")));
        if(EmptyUtil.isNoEmpty(creditorId)) {
            filterList.add(new QFilter( "creditor", QCP.in, getBaseIds(creditorId)));
        }
        if(GuaranteeTypeEnum.OTHER.getValue().equals(paramMap.get("filter_creditortype"))&& EmptyUtil.isNoEmpty(paramMap.get("filter_creditortext"))){
            filterList.add(new QFilter("creditortext", QCP.equals, paramMap.get("filter_creditortext")));
        }

    }
    /**
     * Returns a DataSet with no rows and a fixed billtype/id/camount schema.
     */
    public static DataSet createEmptyBillDataSet(){
        // 临时存储单据的数据集
        RowMeta rowMeta = new RowMeta(new String[]{"billtype", "id", "camount"},
                new DataType[]{DataType.StringType, DataType.LongType, DataType.BigDecimalType});
        // 空的数据集
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }
    public static Set<Long> getDataIds(DataSet ds) {
        // Duplicate ids collapse because they are collected in a set.
        Set<Long> ids = new HashSet<>(16);
        // 遍历副本，不消耗原数据集
        for (Row row : ds.copy()) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
