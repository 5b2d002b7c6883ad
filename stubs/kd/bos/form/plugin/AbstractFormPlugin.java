/* Stand-in for the host's form runtime (kd.bos.form): the base of form plug-ins, joined to its view by the runtime. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.report.ReportView;

public class AbstractFormPlugin {
    private ReportView view;

    public void setView(ReportView view) {
        this.view = view;
    }

    public ReportView getView() {
        return view;
    }

    public DataModel getModel() {
        return view.getModel();
    }

    public PageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    public void registerListener(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }
}
