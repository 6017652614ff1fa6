/*
 * A mutable bean of one policy's settings, filled from a brm_policy_edit row and read when rule
 * results are built per policy. It overrides neither equals nor hashCode, so sets of it, such as
 * SceneObject's matched rosters, compare by identity, and two copies of one policy count twice.
 */
package kd.hr.bree.common.model;

import java.util.Map;

/**
 * 政策缓存对象. Kept in the "bree" cache as JSON and read back by these property names.
 */
public class PolicyCache {
    /**
     * The policy row's id; the result maps of RuleServiceHelper carry it as a string.
     */
    private Long policyId;
    private String policyNumber;
    private Boolean returnDefault;
    private Boolean enableRoster;
    private Boolean minFirst;
    /**
     * Default result JSON; the tests give it a resultList whose entries have param, paramType and
     * value.
     */
    private String results;
    /**
     * Policy mode such as "FullMatch" or "Rule"; with minFirst on, the tests show FullMatch
     * keeping every rule of the chosen org and Rule keeping one.
     */
    private String mode;
    /** BU number to its containssub flag. */
    private Map<String, Boolean> buMap;
    private String rosterCondition;
    private String rosterResult;
    /**
     * Number of the input parameter that holds the admin org; the tests set it to "org", the input
     * holding the org row.
     */
    private String orgParam;

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    /**
     * Named like a boolean getter but returns a boxed Boolean, which is null until set; unboxing
     * it in a condition then throws NullPointerException.
     */
    public Boolean isReturnDefault() {
        return returnDefault;
    }

    public void setReturnDefault(Boolean returnDefault) {
        this.returnDefault = returnDefault;
    }

    public Boolean isEnableRoster() {
        return enableRoster;
    }

    public void setEnableRoster(Boolean enableRoster) {
        this.enableRoster = enableRoster;
    }

    public Boolean isMinFirst() {
        return minFirst;
    }

    public void setMinFirst(Boolean minFirst) {
        this.minFirst = minFirst;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Map<String, Boolean> getBuMap() {
        return buMap;
    }

    public void setBuMap(Map<String, Boolean> buMap) {
        this.buMap = buMap;
    }

    public String getRosterCondition() {
        return rosterCondition;
    }

    public void setRosterCondition(String rosterCondition) {
        this.rosterCondition = rosterCondition;
    }

    public String getRosterResult() {
        return rosterResult;
    }

    public void setRosterResult(String rosterResult) {
        this.rosterResult = rosterResult;
    }

    public String getOrgParam() {
        return orgParam;
    }

    public void setOrgParam(String orgParam) {
        this.orgParam = orgParam;
    }
}
