/*
 * Runs static queries on the brm_ruleruntime entity, each filtered by one kbasekey value and a
 * list of rule design ids. getDrlRules fetches the stored rule rows for those designs.
 * notContainOtherRule reports whether the kbase has no rows for any other design.
 */
package kd.hr.bree.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * hr-bree-business
 * 实体服务类
 *
 */
public class RuleDBHelper {

    private RuleDBHelper() {
        // The throwing private constructor keeps the class to its static methods.
        throw new IllegalStateException("Rule DB access Util Class");
    }


    public static DynamicObjectCollection getDrlRules(String simpleKey, List<Long> ruleDesignIdList) {
        String selectFields = "id,rulecontent,packagename,kbasekey";
        QFilter filter = new QFilter("ruledesignid", "in", ruleDesignIdList);
        QFilter filterBiz = new QFilter("kbasekey", "=", simpleKey);
        QFilter[] filters = new QFilter[] {
                filter, filterBiz
        };

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("brm_ruleruntime");
        // Returns the raw id, rule content, package name and kbasekey of rows matching both
        // filters.
        return hrBaseServiceHelper.queryOriginalCollection(selectFields, filters);
    }

    public static boolean notContainOtherRule(String simpleKey, List<Long> ruleDesignIdList) {
        QFilter filter = new QFilter("ruledesignid", "not in", ruleDesignIdList);
        QFilter filterBiz = new QFilter("kbasekey", "=", simpleKey);
        QFilter[] filters = new QFilter[] {
                filter, filterBiz
        };

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("brm_ruleruntime");
        // Counts rows in the same kbase whose design id is outside the list. For example, a kbase
        // holding designs 1 and 2 checked against [1,2] counts 0 and returns true, and checked
        // against [1] counts 1 and returns false.
        int count = hrBaseServiceHelper.count("brm_ruleruntime", filters );
        return count == 0;
    }

}
