/*
 * Stand-in for the host's report form runtime (kd.bos.report): a report form opened with its form
 * plug-in, its data plug-in class, its list columns, its fields' default values and the custom
 * params of its show parameter. Opening runs registerListener, then initDefaultQueryParam. A search
 * builds the query from the fields, asks verifyQuery and beforeQuery, runs a new data plug-in and
 * shows the rows in the list. Tips and opened forms are printed, as the user would see them.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView {
    private final AbstractReportFormPlugin plugin;
    private final Class<? extends AbstractReportListDataPlugin> dataPluginClass;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public ReportView(AbstractReportFormPlugin plugin, Class<? extends AbstractReportListDataPlugin> dataPluginClass,
                      List<String> columns, Map<String, Object> fields, Map<String, Object> customParams) {
        this.plugin = plugin;
        this.dataPluginClass = dataPluginClass;
        this.model = new DataModel(fields);
        showParameter.getCustomParams().putAll(customParams);
        controls.put("reportfilterap", new ReportFilter(this::search));
        controls.put("reportlistap", new ReportList(columns));
    }

    public void open() {
        plugin.setView(this);
        plugin.registerListener(new EventObject(this));
        plugin.initDefaultQueryParam(new ReportQueryParam());
    }

    /** A user's edit of a field: the value is set, then the plug-in hears of it. */
    public void edit(String field, Object value) {
        model.setValue(field, value);
        plugin.propertyChanged(new PropertyChangedArgs(field));
    }

    private void search() {
        ReportQueryParam queryParam = new ReportQueryParam();
        model.getFieldNames().forEach(name -> queryParam.getFilter().addFilterItem(name, model.getValue(name)));
        if (!plugin.verifyQuery(queryParam)) {
            return;
        }
        plugin.beforeQuery(queryParam);
        try {
            ((ReportList) getControl("reportlistap")).show(dataPluginClass.getDeclaredConstructor().newInstance().query(queryParam, null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public DataModel getModel() {
        return model;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public void showTipNotification(String text) {
        tips.add(text);
        System.out.println("tip: " + text);
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        System.out.println("opened: " + parameter);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
