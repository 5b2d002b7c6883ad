/*
 * Runs a report form that lists contract detail rows and can also be opened as a drill-down from
 * another report. When opened with a "detail" custom parameter, it copies the caller's filters
 * into the model and page cache and starts the search at once. Before each query, beforeQuery
 * copies those values into the query parameters and reorders the columns to match the chosen
 * statistical dimension. verifyQuery checks the filters first and blocks the query if a required
 * one is missing. Clicking a billno link opens the matching gm_guaranteecontract bill read-only.
 */
package kd.tmc.gm.form;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;
import kd.tmc.gm.constant.GmReportResConst;

/**
 * @Description 担保合同台账-明细表
 *
 */
public class GuaranteeContractDetailFormPlugin extends AbstractGuaranteeContractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first; this class then listens to "reportlistap" so that
        // hyperLinkClick receives its link clicks.
        super.registerListener(e);
        ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "filter_statdim":
            case "filter_istotal":
                String dimension = (String) this.getModel().getValue("filter_statdim");
                // Subtotals are on only when filter_istotal is checked and the dimension string
                // contains "currency". For example, "guaranteeorg_currency" gives true and
                // "guaranteeorg" gives false.
                boolean isTotal = (Boolean) this.getModel().getValue("filter_istotal") && dimension != null && dimension.replaceAll("_", ",").contains("currency");
                this.getModel().setValue("filter_isshowsubtotal", isTotal);
                // The search runs after filter_isshowsubtotal is updated, so beforeQuery sees the
                // new dimension and flag.
                this.search();
                break;
            default:
                break;
        }
    }

    /**
     * 点击合计明细弹出的报表初始化查询参数
     * @param queryParam 查询参数
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Only a drill-down open passes "detail". Setting lookupdetail to true here makes
        // verifyQuery skip its date checks, because the caller already supplies a cutoff date.
        if (customParams.containsKey("detail")) {
            this.getModel().setValue("lookupdetail", Boolean.TRUE);
            // filter_guaranteeid arrives as a JSONArray and is turned into an Object array for the
            // multi-value filter field.
            this.getModel().setValue("filter_guarantee", ((JSONArray) customParams.get("filter_guaranteeid")).toArray());
            this.getModel().setValue("filter_queryway", customParams.get("filter_queryway"));
            this.getModel().setValue("filter_orgview", customParams.get("filter_orgview"));
            this.getModel().setValue("filter_currencyunit", customParams.get("filter_currencyunit"));
            this.getModel().setValue("filter_currency", customParams.get("filter_currency"));
            this.getModel().setValue("filter_statdim", customParams.get("filter_statdim"));
            this.getModel().setValue("filter_cutoffdate", customParams.get("filter_cutoffdate"));
            this.getModel().setValue("filter_guaranteetype", customParams.get("guaranteetype"));
            this.getModel().setValue("filter_guaranteeorgtext", customParams.get("guaranteeorgtext"));
            // Org, re-guarantee and creditor ids are kept in the page cache as comma-joined
            // strings instead of model fields. beforeQuery later passes them to the query as
            // custom parameters.
            this.getPageCache().put("filter_guaranteeorgid", getStrFromMap(customParams, "guaranteeorg"));
            this.getModel().setValue("filter_reguatype", customParams.get("reguatype"));
            this.getModel().setValue("filter_reguatext", customParams.get("reguatext"));
            this.getPageCache().put("filter_reguaid", getStrFromMap(customParams, "reguaid"));
            this.getModel().setValue("filter_creditortype", customParams.get("creditortype"));
            this.getModel().setValue("filter_creditortext", customParams.get("creditortext"));
            this.getPageCache().put("filter_creditorid", getStrFromMap(customParams, "creditor"));
            ReportFilter rptFilter = this.getControl("reportfilterap");
            // All drill-down filters are set before this search runs, so the first query already
            // uses them.
            rptFilter.search();
        }
    }

    /**
     * A JSONArray becomes a comma-joined string, so [101, 102] gives "101,102", and an empty array
     * gives null. Any other value is cast straight to String, so it must be a String or null.
     */
    private String getStrFromMap(Map<String, Object> customParams, String prop) {
        Object valObj = customParams.get(prop);
        if (valObj instanceof JSONArray) {
            JSONArray val = (JSONArray) valObj;
            if (EmptyUtil.isEmpty(val)) {
                return null;
            }
            return val.stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        return (String)valObj;
    }

    /**
     * Runs before each query. It carries the dimension, duty currency and cached id strings in the
     * custom params that helper filters such as GmReportHelper.getGuaranFilter read.
     */
    public void beforeQuery(ReportQueryParam param) {
        param.getCustomParam().put("filter_statdim",this.getModel().getValue("filter_statdim"));
        param.getCustomParam().put("filter_dutycurrency",this.getModel().getValue("filter_dutycurrency"));
        String dimension = (String) this.getModel().getValue("filter_statdim");
        boolean isTotal = (Boolean) this.getModel().getValue("filter_istotal") && dimension.replaceAll("_", ",").contains("currency");
        // Subtotals follow the same rule as in propertyChanged, and the grand total is always
        // turned off for this report.
        param.getFilter().addFilterItem("filter_isshowsubtotal", isTotal);
        param.getFilter().addFilterItem("filter_isshowtotal", false);
        param.getCustomParam().put("filter_guaranteeorgid",this.getPageCache().get("filter_guaranteeorgid"));
        param.getCustomParam().put("filter_creditorid",this.getPageCache().get("filter_creditorid"));
        param.getCustomParam().put("filter_reguaid",this.getPageCache().get("filter_reguaid"));
        // Columns are rebuilt on every query, so they always follow the dimension that is selected
        // at that moment.
        this.controlTableColumns();
    }


    /**
     * Moves the dimension columns to the front and hides ratio and amount columns that do not fit
     * the dimension.
     */
    private void controlTableColumns() {
        String dimension = (String) this.getModel().getValue("filter_statdim");
        ReportList listTable = (ReportList) this.getView().getControl("reportlistap");
        List<String> col = new ArrayList<>(4);
        List<ReportColumn> reportColumns = new ArrayList<>(4);
        List<ReportColumn> reportBillNoColumns = new ArrayList<>(4);
        // Each "_"-separated part becomes a column key, plus its "text" twin unless the part
        // already contains "text". For example, "guaranteeorg_currency" gives guaranteeorg,
        // guaranteeorgtext, currency and currencytext.
        String[] curDimensions = dimension.split("_");
        for (String curDimension : curDimensions) {
            col.add(curDimension);
            if (!curDimension.contains("text")) {
                col.add(curDimension + "text");
            }
        }
        // gratio and gamount stay only for the guaranteeorg dimensions, and regratio and regamount
        // stay only for "guaranteedorg".
        boolean isGuaranteeDim = StringUtils.equalsAny(dimension, "guaranteeorg","guaranteeorg_currency");
        boolean isReGuaranteeDim = EmptyUtil.equals(dimension, "guaranteedorg");
        List<AbstractReportColumn> columns = listTable.getColumns();

        // 提取并删除维度字段栏
        columns.removeIf(column -> {
            if (column instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) column;
                String fieldKey = reportColumn.getFieldKey();
                boolean isDimensions = col.contains(fieldKey);
                if (isDimensions) {
                    reportColumns.add(reportColumn);
                    return true;
                }

                boolean isBillNo = "billno".equals(fieldKey);
                if (isBillNo) {
                    reportBillNoColumns.add(reportColumn);
                    return true;
                }

                if (StringUtils.equalsAny(fieldKey, "gratio", "gamount")) {
                    return !isGuaranteeDim;
                }

                if (StringUtils.equalsAny(fieldKey, "regratio", "regamount")) {
                    return !isReGuaranteeDim;
                }
                return false;
            }
            return false;
        });

        // 往首列插入维度字段栏
        columns.addAll(0, reportColumns);
        // billno is inserted at index 1, so it comes after the first dimension column. With four
        // dimension columns the order is guaranteeorg, billno, guaranteeorgtext, currency,
        // currencytext.
        columns.addAll(1, reportBillNoColumns);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        FilterInfo filters = param.getFilter();
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statdim"))) {
            this.getView().showTipNotification(GmReportResConst.getGmReportResConst2());
            return false;
        }
        boolean lookupDetail = (boolean) this.getModel().getValue("lookupdetail");
        if (!lookupDetail) {
            Object beginDate = filters.getFilterItem("filter_begindate").getValue();
            Object cutoffDate = filters.getFilterItem("filter_cutoffdate").getValue();
            Object endDate = filters.getFilterItem("filter_enddate").getValue();
            // Outside drill-down mode a cutoff date is required. The begin date may be empty, but
            // if set it must not be later than the cutoff date or the end date.
            if (EmptyUtil.isEmpty(cutoffDate)) {
                this.getView().showTipNotification(GmReportResConst.getGmReportResConst6());
                return false;
            }
            if (beginDate != null &&((Date) beginDate).after((Date) cutoffDate)) {
                this.getView().showTipNotification(GmReportResConst.getGmReportResConst7());
                return false;
            }
            if (beginDate != null &&endDate != null && ((Date) beginDate).after((Date) endDate)) {
                this.getView().showTipNotification(GmReportResConst.getGmReportResConst8());
                return false;
            }
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_currencyunit"))) {
            this.getView().showTipNotification(GmReportResConst.getGmReportResConst1());
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statcurrency"))) {
            this.getView().showTipNotification(GmReportResConst.getGmReportResConst3());
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_dutycurrency"))) {
            this.getView().showTipNotification(GmReportResConst.getGmReportResConst44());
            return false;
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only billno links respond. The row's "id" becomes the primary key of the bill that opens
        // read-only in a new main tab.
        if ("billno".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            ReportList reportList = (ReportList) event.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            BillShowParameter param = new BillShowParameter();
            // 单据形态
            param.setFormId("gm_guaranteecontract");
            param.setPkId(rowData.get("id"));
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }
}
