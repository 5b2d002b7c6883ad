/* Stand-in for the host's entity model (kd.bos.dataentity): a record, its properties by name and its id as primary key. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject extends DataEntityBase {
    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }
}
