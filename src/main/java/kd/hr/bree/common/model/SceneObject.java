package kd.hr.bree.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 场景对象: the fact that the rules fire on. Rules read the input values and, when they match,
 * record their result JSON under their DRL rule name and add themselves to the matched rule list.
 * ruleType is "targetRule" during the target pass and "rule" during the rule pass.
 */
public class SceneObject {
    private final Map<String, Object> inputParams = new HashMap<>(16);
    /** DRL rule name to result JSON. */
    private final Map<String, String> matchedResults = new HashMap<>(16);
    /** Each with ruleDrlName, ruleDesignId, policyNumber and extJSONStr. */
    private final List<Map<String, Object>> matchedRuleList = new ArrayList<>(16);
    /** Target map key to target result. */
    private final Map<String, Object> targetResult = new HashMap<>(16);
    /** Admin org id to its long number. */
    private final Map<Long, String> adminOrgLongNumbers = new HashMap<>(16);
    /** Policies whose roster matched. */
    private final Set<PolicyCache> matchRoster = new HashSet<>(16);
    /** Ids of the condition targets still to match. */
    private final Set<Long> toMatchTargetRule = new HashSet<>(16);
    private String ruleType;

    public Map<String, Object> getInputParams() {
        return inputParams;
    }

    public Map<String, String> getMatchedResults() {
        return matchedResults;
    }

    public List<Map<String, Object>> getMatchedRuleList() {
        return matchedRuleList;
    }

    public Map<String, Object> getTargetResult() {
        return targetResult;
    }

    public Map<Long, String> getAdminOrgLongNumbers() {
        return adminOrgLongNumbers;
    }

    public Set<PolicyCache> getMatchRoster() {
        return matchRoster;
    }

    public Set<Long> getToMatchTargetRule() {
        return toMatchTargetRule;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }
}
