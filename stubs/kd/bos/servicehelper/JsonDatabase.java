/*
 * Stand-in for the host's database: one JSON file whose top level maps an entity name to an array
 * of records. A record's value is a scalar, a reference object such as {"id": 1, "name": "CNY"},
 * or an entry (an array of objects). Whole numbers read as Long, other numbers as BigDecimal, and
 * text of the form yyyy-MM-dd (optionally with HH:mm:ss) as a date.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class JsonDatabase {
    private static Map<String, Object> entities = Collections.emptyMap();

    @SuppressWarnings("unchecked")
    public static void load(String path) throws IOException {
        entities = (Map<String, Object>) convert(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> records(String entity) {
        return (List<Map<String, Object>>) entities.getOrDefault(entity, Collections.emptyList());
    }

    /** A parsed JSON value with the database's reading of numbers and dates. */
    public static Object convert(Object json) {
        if (json instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) json).forEach((key, value) -> map.put((String) key, convert(value)));
            return map;
        }
        if (json instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) json).forEach(value -> list.add(convert(value)));
            return list;
        }
        if (json instanceof Integer || json instanceof Long) {
            return ((Number) json).longValue();
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) json).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse((String) json);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json;
    }
}
