/*
 * Rows are held in a static map keyed by tenant, account and entity name, so they last only as
 * long as this process and only it can see them, unlike the platform, whose service helper reads
 * and writes the account's database.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's entity service of one entity: the rows of each account are
 * kept in memory, queries pick the rows that meet every filter and return copies holding the
 * selected properties and the id. Dotted properties select through references and entry rows.
 */
public class HRBaseServiceHelper {
    private static final Map<String, List<DynamicObject>> STORE = new ConcurrentHashMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        List<String> fields = Arrays.asList(selectFields.replace(" ", "").split(","));
        return matching(entityName, filters)
                .map(row -> (DynamicObject) project(row, fields))
                .toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(query(selectFields, filters)));
        return collection;
    }

    public int count(String entityName, QFilter[] filters) {
        return (int) matching(entityName, filters).count();
    }

    /** Inserts the row, or replaces the stored row of the same id. */
    public void saveOne(DynamicObject row) {
        List<DynamicObject> rows = rows(entityName);
        if (row.getPkValue() != null) {
            rows.removeIf(stored -> row.getPkValue().equals(stored.getPkValue()));
        }
        rows.add(row);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject();
    }

    private static List<DynamicObject> rows(String entityName) {
        RequestContext ctx = RequestContext.get();
        return STORE.computeIfAbsent(ctx.getTenantId() + "/" + ctx.getAccountId() + "/" + entityName,
                key -> new CopyOnWriteArrayList<>());
    }

    private static Stream<DynamicObject> matching(String entityName, QFilter[] filters) {
        return rows(entityName).stream().filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)));
    }

    private static Object project(Object value, List<String> fields) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(entry -> entries.add((DynamicObject) project(entry, fields)));
            return entries;
        }
        if (!(value instanceof DynamicObject) || fields.isEmpty()) {
            return value;
        }
        DynamicObject row = (DynamicObject) value;
        DynamicObject copy = new DynamicObject();
        copy.set("id", row.get("id"));
        Map<String, List<String>> subFields = new LinkedHashMap<>();
        for (String field : fields) {
            String[] parts = field.split("\\.", 2);
            List<String> subs = subFields.computeIfAbsent(parts[0], key -> new ArrayList<>());
            if (parts.length > 1) {
                subs.add(parts[1]);
            }
        }
        subFields.forEach((name, subs) -> copy.set(name, project(row.get(name), subs)));
        return copy;
    }
}
