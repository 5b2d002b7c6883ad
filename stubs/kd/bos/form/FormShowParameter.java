/* Stand-in for the host's form runtime (kd.bos.form): what a form is opened with. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
