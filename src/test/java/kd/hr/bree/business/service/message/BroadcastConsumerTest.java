/*
 * Checks the broadcast consumers against ACC1's live knowledge base, built once in startUp. The
 * tests run in order, and each builds on the rules the one before left behind. Each test writes a
 * runtime rule row into ACC1's database and calls a consumer with the tenant and account passed as
 * arguments. It then fires a grade 3 scene under ACC1 and reads the matched results.
 */
package kd.hr.bree.business.service.message;

import static kd.hr.bree.business.rule.RuleTestSupport.ACC1;
import static kd.hr.bree.business.rule.RuleTestSupport.ACC2;
import static kd.hr.bree.business.rule.RuleTestSupport.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.bree.business.rule.RuleTestSupport;
import kd.hr.bree.business.rule.RulesExecutorNoMaven;
import kd.hr.bree.business.rule.RulesServiceInit;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BroadcastConsumerTest {
    private static final String TENANT = "tenant1";
    private static final String ACCOUNT = "1500000000000000001";
    private static final long SALARY_RULE = 1500000000000000101L;
    private static final long TARGET = 1500000000000000201L;
    /**
     * Format arguments: the rule name, the ruleType to match, and a prefix. The rule stores the
     * prefix plus the grade under its own name.
     */
    private static final String RULE = "rule \"%s\" when $s : SceneObject(ruleType == \"%s\") then "
            + "$s.getMatchedResults().put(drools.getRule().getName(), \"%s\" + $s.getInputParams().get(\"grade\")); end\n";

    @BeforeAll
    static void startUp() throws Exception {
        RuleTestSupport.setting(ACC1);
        RuleTestSupport.lay(ACC1);
        new RulesServiceInit().start();
    }

    @Test
    @Order(1)
    void updateRulesReplacesTheRulesInTheLiveKBase() {
        saveRuntimeRule(SALARY_RULE, KEY, rule(SALARY_RULE, "rule", "new bonus of grade "));
        // Binding ACC2 before updateRules shows the consumer uses the tenant and account it is
        // given, not the thread's context.
        RuleTestSupport.as(ACC2);

        BroadcastRuleConsumer.updateRules(TENANT, ACCOUNT, KEY, List.of(SALARY_RULE));

        // Exactly one value, "new bonus of grade 3", shows the salary rule was replaced rather
        // than added beside the old one.
        assertEquals(List.of("new bonus of grade 3"), List.copyOf(fire(KEY, false).values()));
    }

    @Test
    @Order(2)
    void aRuleThatDoesNotCompileThrowsAndLeavesTheKBaseAsItWas() {
        // Inserting "nosuch(" after then makes the DRL fail to compile.
        saveRuntimeRule(SALARY_RULE, KEY, rule(SALARY_RULE, "rule", "broken").replace("then", "then nosuch("));

        assertThrows(KDBizException.class, () -> BroadcastRuleConsumer.updateRules(TENANT, ACCOUNT, KEY, List.of(SALARY_RULE)));

        // The result from test 1 still holds, so the failed update left the live rules untouched.
        assertEquals(List.of("new bonus of grade 3"), List.copyOf(fire(KEY, false).values()));
    }

    @Test
    @Order(3)
    void removeRulesAndRemoveTargetsTakeTheNamedRulesOut() {
        String targetName = RuleNamesTool.getRuleDrlName(TENANT, ACCOUNT, String.valueOf(TARGET));
        // One row holds two targetRule rules, named after TARGET's design name with the _target
        // and _target_else suffixes.
        saveRuntimeRule(TARGET, KEY, header(KEY) + String.format(RULE, targetName + "_target", "targetRule", "target ")
                + String.format(RULE, targetName + "_target_else", "targetRule", "else "));
        Map<String, List<Long>> targets = Map.of(KEY, List.of(TARGET));
        BroadcastRuleConsumer.updateTargets(TENANT, ACCOUNT, targets);
        // Three results: the salary rule plus both target rules.
        assertEquals(3, fire(KEY, true).size());

        BroadcastRuleConsumer.removeTargets(TENANT, ACCOUNT, targets);
        // removeTargets takes out both target rules, leaving only the salary rule; removing that
        // rule then leaves nothing.
        assertEquals(1, fire(KEY, true).size());
        BroadcastRuleConsumer.removeRules(TENANT, ACCOUNT, Map.of(KEY, List.of(SALARY_RULE)));
        assertTrue(fire(KEY, true).isEmpty());
        // For a key with no knowledge base, removeRules returns the requested ids as the result.
        assertEquals(List.of(SALARY_RULE), RulesExecutorNoMaven.removeRules(TENANT, ACCOUNT, false, Map.of("nokey", List.of(SALARY_RULE))));
    }

    @Test
    @Order(4)
    void addKBaseGivesANewKeyASessionThatALaterUpdateFills() {
        // addKBaseBatch creates an empty "leave" knowledge base, so a session exists but fires
        // nothing until a rule is added.
        BroadcastKBaseConsumer.addKBaseBatch(TENANT, ACCOUNT, List.of("leave"));
        RuleTestSupport.as(ACC1);
        assertNotNull(RulesExecutorNoMaven.getKieSession("leave"));
        assertTrue(fire("leave", false).isEmpty());

        long leaveRule = 1500000000000000301L;
        // The replace swaps "salary" for "leave", so the package in the DRL names the leave key.
        saveRuntimeRule(leaveRule, "leave", rule(leaveRule, "rule", "days for grade ").replace(KEY, "leave"));
        BroadcastRuleConsumer.updateRules(TENANT, ACCOUNT, "leave", List.of(leaveRule));

        assertEquals(List.of("days for grade 3"), List.copyOf(fire("leave", false).values()));
    }

    /**
     * Uses the three-argument package name. saveRuntimeRule stores the one-argument form in the
     * packagename column.
     */
    private static String header(String key) {
        return "package " + RuleNamesTool.getPackageDefaultName(TENANT, ACCOUNT, key) + ";\n"
                + "import kd.hr.bree.common.model.SceneObject;\n";
    }

    private static String rule(long designId, String ruleType, String result) {
        return header(KEY) + String.format(RULE, RuleNamesTool.getRuleDrlName(TENANT, ACCOUNT, String.valueOf(designId)), ruleType, result);
    }

    private static void saveRuntimeRule(long designId, String key, String drl) {
        // Binds ACC1 so the row is saved in ACC1's database whatever account the test last bound.
        RuleTestSupport.as(ACC1);
        DynamicObject row = new DynamicObject();
        row.set("id", designId);
        row.set("ruledesignid", designId);
        row.set("kbasekey", key);
        row.set("packagename", RuleNamesTool.getPackageDefaultName(key));
        row.set("rulecontent", drl);
        new HRBaseServiceHelper("brm_ruleruntime").saveOne(row);
    }

    /**
     * Runs a grade 3 scene under ACC1 and returns its matched results. TARGET is put into
     * toMatchTargetRule only when withTarget is true.
     */
    private static Map<String, String> fire(String key, boolean withTarget) {
        RuleTestSupport.as(ACC1);
        SceneObject sceneObject = new SceneObject();
        sceneObject.getInputParams().put("grade", 3);
        sceneObject.getToMatchTargetRule().addAll(withTarget ? List.of(TARGET) : Collections.emptyList());
        RulesExecutorNoMaven.executeStateFul(key, sceneObject);
        return sceneObject.getMatchedResults();
    }
}
