package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's entity row: property values by name. A value may be another
 * DynamicObject (a reference) or a DynamicObjectCollection (entry rows); a dotted name such as
 * "scene.number" is read through references.
 */
public class DynamicObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String property) {
        if (values.containsKey(property) || !property.contains(".")) {
            return values.get(property);
        }
        int dot = property.indexOf('.');
        Object ref = values.get(property.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(property.substring(dot + 1)) : null;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String property) {
        Object value = get(property);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String property) {
        String value = String.valueOf(get(property));
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) get(property);
    }

    public Object getPkValue() {
        return get("id");
    }
}
