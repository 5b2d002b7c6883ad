/*
 * Stand-in for the host's form data model (kd.bos.entity.datamodel): the values of a form's fields.
 * setValue stores a value and fires nothing. A JSON object becomes a record; an array (of ids or
 * of objects) a collection of records, as a multi-select base-data field holds; yyyy-MM-dd text a date.
 */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.JsonDatabase;

public class DataModel {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DataModel(Map<String, Object> defaults) {
        defaults.forEach(this::setValue);
    }

    public Set<String> getFieldNames() {
        return values.keySet();
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, fieldValue(value));
    }

    @SuppressWarnings("unchecked")
    private static Object fieldValue(Object value) {
        Object converted = JsonDatabase.convert(value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        if (converted instanceof Map) {
            return new DynamicObject((Map<String, Object>) converted);
        }
        if (converted instanceof List) {
            DynamicObjectCollection records = new DynamicObjectCollection();
            for (Object element : (List<Object>) converted) {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("id", element);
                records.add(new DynamicObject(element instanceof Map ? (Map<String, Object>) element : record));
            }
            return records;
        }
        return converted;
    }
}
