/*
 * Holds the fixed Chinese texts of the guarantee reports: tips asking for a missing amount unit,
 * dimension, statistics currency, cutoff date or duty currency, two date-order tips, and labels
 * for the total, detail and category rows. The tests compare shown tips with these getters rather
 * than with literal text, so a changed text moves their expectation with it.
 */
package kd.tmc.gm.constant;

/**
 * @description 担保管理报表的提示与文本
 */
public class GmReportResConst {

    public static String getGmReportResConst1() {
        return "请选择金额单位。";
    }

    public static String getGmReportResConst2() {
        return "请选择统计维度。";
    }

    public static String getGmReportResConst3() {
        return "请选择统计币别。";
    }

    public static String getGmReportResConst6() {
        return "请选择截止日期。";
    }

    public static String getGmReportResConst7() {
        return "开始日期不能晚于截止日期。";
    }

    public static String getGmReportResConst8() {
        return "开始日期不能晚于结束日期。";
    }

    /**
     * Label of the grand total row, as the tests read it in the creditortext and guaranteeorgtext
     * columns.
     */
    public static String getGmReportResConst14() {
        return "合计";
    }

    public static String getGmReportResConst16() {
        return "明细";
    }

    /**
     * 银行 and 金融机构 head the bank and financial-institution category rows of the creditor tree.
     */
    public static String getGmReportResConst18() {
        return "银行";
    }

    public static String getGmReportResConst19() {
        return "金融机构";
    }

    public static String getGmReportResConst21() {
        return "组织";
    }

    public static String getGmReportResConst22() {
        return "往来单位";
    }

    public static String getGmReportResConst23() {
        return "其他";
    }

    public static String getGmReportResConst44() {
        return "请选择担保责任币别。";
    }
}
