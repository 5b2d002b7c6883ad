/*
 * Base for the guarantee report form plug-ins; its search() reruns the report query through the
 * filter panel control keyed reportfilterap, as a user's search would.
 */
package kd.tmc.gm.form;

import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * @description 担保合同报表表单插件基类
 */
public abstract class AbstractGuaranteeContractFormPlugin extends AbstractReportFormPlugin {

    /**
     * 通过过滤面板重新查询报表
     */
    protected void search() {
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();
    }
}
