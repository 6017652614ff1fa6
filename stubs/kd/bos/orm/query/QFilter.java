package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's query filter: a property (dotted through references), a
 * comparison ("=", "in" or "not in") and a value. A reference property compares by its id, and
 * values compare by their text, so 11 matches "11".
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Whether the row meets this filter; used by the entity stand-in to run a query. */
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
                return same(value, actual);
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            default:
                throw new UnsupportedOperationException(cp);
        }
    }

    private boolean contains(Object actual) {
        Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        return values.stream().anyMatch(v -> same(v, actual));
    }

    private static boolean same(Object expected, Object actual) {
        return expected != null && actual != null && expected.toString().equals(actual.toString());
    }
}
