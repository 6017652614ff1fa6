package kd.hr.bree.business.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Lays entity rows into the current account's store, as the platform's data would be.
 */
final class Rows {

    private Rows() {
    }

    /** A row of property names and values, in pairs. */
    static DynamicObject row(Object... namesAndValues) {
        DynamicObject row = new DynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    static DynamicObjectCollection entries(DynamicObject... rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addAll(Arrays.asList(rows));
        return entries;
    }

    static void save(String entityName, DynamicObject... rows) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        Arrays.stream(rows).forEach(helper::saveOne);
    }
}
