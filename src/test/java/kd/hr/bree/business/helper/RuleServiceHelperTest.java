/*
 * Checks how RuleServiceHelper.getSceneResultJson turns a scene object's matched rules into one
 * result map per policy. The match helper records each rule as a rule's consequence would, pairing
 * an entry in the matched rule list with its result JSON under the same DRL rule name. Its
 * extJSONStr carries the policy id, the rule order and the org numbers that minFirst compares.
 * Policies are built by hand, all with orgParam "org".
 */
package kd.hr.bree.business.helper;

import static kd.hr.bree.business.helper.Rows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.bree.common.model.PolicyCache;
import kd.hr.bree.common.model.SceneObject;

import org.junit.jupiter.api.Test;

class RuleServiceHelperTest {
    private static final long POLICY = 1500000000000001001L;
    private static final long ORG = 1500000000000000601L;
    /**
     * Result JSON template with one number field of valueType "2", whose %s becomes the value; the
     * tests expect such values back as doubles, so "5" comes back as 5.0.
     */
    private static final String BONUS = "[{\"fieldName\":\"bonus\",\"fieldType\":\"number\",\"valueType\":\"2\",\"value\":\"%s\"}]";

    @Test
    void getSceneResultJsonConvertsTheMatchedRulesOfEachPolicy() {
        SceneObject scene = new SceneObject();
        scene.getInputParams().put("grade", 7);
        // employee holds a row whose dept is itself a row with an id, so "employee.dept.id"
        // resolves through two levels.
        scene.getInputParams().put("employee", row("dept", row("id", 1500000000000000901L)));
        // Target result under the key target_42, which RuleNamesTool.getTargetMapKey("42") gives;
        // the senior field refers to it as "t_42".
        scene.getTargetResult().put("target_42", true);
        // The four fields show each value type: valueType "2" takes the literal, "1" reads an
        // input by its path and "3" reads a target result. The output field is the path without
        // its parameter number, so "employee.dept.id" comes back as dept.id.
        match(scene, "r1", 1, "[]", "[{\"fieldName\":\"bonus\",\"fieldType\":\"number\",\"valueType\":\"2\",\"value\":\"5\"},"
                + "{\"fieldName\":\"grade\",\"fieldType\":\"number\",\"valueType\":\"1\",\"value\":\"grade\"},"
                + "{\"fieldName\":\"dept\",\"fieldType\":\"dynamicObject\",\"valueType\":\"1\",\"value\":\"employee.dept.id\"},"
                + "{\"fieldName\":\"senior\",\"fieldType\":\"boolean\",\"valueType\":\"3\",\"value\":\"t_42\"}]");
        // A result with no entry in the matched rule list must not show up; only r1 is expected.
        scene.getMatchedResults().put("unmatched", " ");

        // A policy in Rule mode with neither minFirst nor default results.
        List<Map<String, Object>> results = RuleServiceHelper.getSceneResultJson(scene, Set.of(policy("Rule", false, false, null)));

        assertEquals(1, results.size());
        assertEquals(List.of(String.valueOf(POLICY), "P01", "Rule"),
                List.of(results.get(0).get("policyId"), results.get(0).get("policyNumber"), results.get(0).get("policyMode")));
        assertEquals(List.of("r1:[bonus=5.0, grade=7, dept.id=1500000000000000901, senior=true]"), ruleResults(results.get(0)));
    }

    @Test
    void rosterResultsReplaceRuleResultsAndDefaultResultsFillPoliciesWithout() {
        SceneObject scene = new SceneObject();
        match(scene, "r1", 1, "[]", String.format(BONUS, "5"));
        PolicyCache rostered = policy("Rule", false, false, null);
        // The roster param "employee.person.level" is expected as field employee.level with
        // entityType person, so the middle part is taken out as the entity type.
        rostered.setRosterResult("{\"resultList\":[{\"param\":\"employee.person.level\",\"paramType\":\"string\",\"value\":\"R\"}]}");
        // Adding the policy to matchRoster makes its roster results replace the r1 rule result:
        // its expected entries hold only rosterResults.
        scene.getMatchRoster().add(rostered);
        // The second policy has no matched rule but returnDefault true, so its resultList comes
        // back as defaultResults, the number "1" as "1.0".
        PolicyCache withDefault = policy("Rule", false, true, "{\"resultList\":[{\"param\":\"bonus\",\"paramType\":\"number\",\"value\":\"1\"}]}");
        withDefault.setPolicyId(POLICY + 1);
        // The third policy has neither a match nor returnDefault, and the expected map has no key
        // for it, so it is left out of the results.
        PolicyCache withoutDefault = policy("Rule", false, false, "{\"resultList\":[{\"param\":\"bonus\",\"value\":\"1\"}]}");
        withoutDefault.setPolicyId(POLICY + 2);

        // Keys the results by policyId and keeps only entries whose names end in Results, so
        // rosterResults, ruleResults and defaultResults are compared alone.
        Map<Object, Object> results = RuleServiceHelper.getSceneResultJson(scene, Set.of(rostered, withDefault, withoutDefault))
                .stream().collect(Collectors.toMap(result -> result.get("policyId"), result -> result.entrySet().stream()
                        .filter(entry -> entry.getKey().endsWith("Results")).collect(Collectors.toList())));

        assertEquals(Map.of(String.valueOf(POLICY), List.of(Map.entry("rosterResults",
                        List.of(Map.of("field", "employee.level", "fieldType", "string", "entityType", "person", "value", "R")))),
                String.valueOf(POLICY + 1), List.of(Map.entry("defaultResults",
                        List.of(Map.of("field", "bonus", "fieldType", "number", "value", "1.0"))))), results);
    }

    @Test
    void minFirstKeepsTheRulesOfTheSmallestOrgThatHasAny() {
        for (String mode : new String[] {"FullMatch", "Rule"}) {
            SceneObject scene = new SceneObject();
            scene.getInputParams().put("org", row("id", ORG));
            // Its parts 01, 0101 and 010102 run from the largest org to the smallest; no rule
            // names 010102, so 0101 is the smallest org with rules and r3, under 01 only, is
            // dropped.
            scene.getAdminOrgLongNumbers().put(ORG, "01!0101!010102");
            // r1 and r2 both name 0101, with orders 2 and 1; r2 also names 02, which is not on the
            // org's path.
            match(scene, "r1", 2, "[\"0101\"]", String.format(BONUS, "1"));
            match(scene, "r2", 1, "[\"0101\",\"02\"]", String.format(BONUS, "2"));
            match(scene, "r3", 0, "[\"01\"]", String.format(BONUS, "3"));

            List<String> kept = ruleResults(RuleServiceHelper.getSceneResultJson(scene, Set.of(policy(mode, true, false, null))).get(0));

            // FullMatch keeps both 0101 rules in match order; Rule keeps only r2, whose ruleOrder
            // 1 is lower than r1's 2.
            assertEquals("FullMatch".equals(mode) ? List.of("r1:[bonus=1.0]", "r2:[bonus=2.0]") : List.of("r2:[bonus=2.0]"), kept);
        }
    }

    private static PolicyCache policy(String mode, boolean minFirst, boolean returnDefault, String results) {
        PolicyCache policy = new PolicyCache();
        policy.setPolicyId(POLICY);
        policy.setPolicyNumber("P01");
        policy.setMode(mode);
        policy.setMinFirst(minFirst);
        policy.setReturnDefault(returnDefault);
        policy.setResults(results);
        policy.setOrgParam("org");
        return policy;
    }

    /** Records a matched rule of the policy as a rule's consequence would. */
    private static void match(SceneObject scene, String designId, int order, String orgNums, String resultJson) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("ruleDrlName", "rule_" + designId);
        rule.put("ruleDesignId", designId);
        rule.put("policyNumber", "P01");
        // Nests the policy id under pExt and the rule order under rExt, and splices orgNums in as
        // the resultOrgNums JSON array as given.
        rule.put("extJSONStr", "{\"pExt\":{\"policyId\":\"" + POLICY + "\"},\"rExt\":{\"ruleOrder\":\"" + order + "\"},"
                + "\"resultOrgNums\":" + orgNums + "}");
        scene.getMatchedRuleList().add(rule);
        scene.getMatchedResults().put("rule_" + designId, resultJson);
    }

    @SuppressWarnings("unchecked")
    private static List<String> ruleResults(Map<String, Object> policyResult) {
        // Renders each kept rule as "designId:[field=value, ...]" in list order.
        return ((List<Map<String, Object>>) policyResult.get("ruleResults")).stream()
                .map(rule -> rule.get("ruleDesignId") + ":" + ((List<Map<String, Object>>) rule.get("matchResults")).stream()
                        .map(field -> field.get("field") + "=" + field.get("value")).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }
}
