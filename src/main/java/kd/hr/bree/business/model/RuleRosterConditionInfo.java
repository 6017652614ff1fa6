/*
 * Plain bean pairing a list of roster conditions with a condition expression type string; the
 * setter keeps the list reference it is given, so callers share that list.
 */
package kd.hr.bree.business.model;

import java.util.List;

public class RuleRosterConditionInfo {

    // 名册条件集合
    private List<RosterInfo> rosterList;
    // 表达式类型
    private String conditionExpressType;


    public List<RosterInfo> getRosterList() {
        return rosterList;
    }

    public void setRosterList(List<RosterInfo> rosterList) {
        this.rosterList = rosterList;
    }

    public String getConditionExpressType() {
        return conditionExpressType;
    }

    public void setConditionExpressType(String conditionExpressType) {
        this.conditionExpressType = conditionExpressType;
    }
}
