/*
 * Checks RulesExecutorNoMaven against two accounts. The tests run in a fixed order and share
 * static executor state. Test 1 must run first: it sees the executor before start-up and then
 * waits for the background build it triggers. The later tests use the built knowledge bases.
 * ACC2's database holds an extra target rule, so target matching is tested only there.
 */
package kd.hr.bree.business.rule;

import static kd.hr.bree.business.rule.RuleTestSupport.ACC1;
import static kd.hr.bree.business.rule.RuleTestSupport.ACC2;
import static kd.hr.bree.business.rule.RuleTestSupport.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.hr.bree.common.constants.InitStateEnum;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Ordering matters: test 1 relies on no earlier call having started initialisation.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RulesExecutorNoMavenTest {

    /** A target rule that marks grades of 5 and up, and a rule that reads the mark. */
    private static final String TARGET_DRL = "package %1$s;\n"
            + "import kd.hr.bree.common.model.SceneObject;\n"
            + "rule \"%2$s_target\"\n"
            + "when $s : SceneObject(ruleType == \"targetRule\", toMatchTargetRule contains 42L, inputParams[\"grade\"] >= 5)\n"
            + "then $s.getTargetResult().put(\"target_42\", Boolean.TRUE);\n"
            + "end\n"
            + "rule \"%3$s\"\n"
            + "when $s : SceneObject(ruleType == \"rule\", targetResult[\"target_42\"] == true)\n"
            + "then $s.getMatchedResults().put(drools.getRule().getName(), \"senior\");\n"
            + "end\n";

    @BeforeAll
    static void layRules() throws Exception {
        RuleTestSupport.setting(ACC1, ACC2);
        RuleTestSupport.lay(ACC1, ACC2);
        // lay binds ACC2 last, so the insert below lands in ACC2's database and its rule names use
        // tenant2.
        String packageName = RuleNamesTool.getPackageDefaultName(KEY);
        // Format arguments: %1$s is the package, %2$s the target rule's name for target id 42, and
        // %3$s the reading rule's name for row 1500000000000000102.
        DB.execute(new DBRoute("hmp"), "INSERT INTO t_brm_drlrule (fid, fkbasekey, fpackagename, frulecontent) VALUES (?, ?, ?, ?)",
                1500000000000000102L, KEY, packageName, String.format(TARGET_DRL, packageName,
                        RuleNamesTool.getRuleDrlName("tenant2", "1500000000000000002", "42"),
                        RuleNamesTool.getRuleDrlName("tenant2", "1500000000000000002", "1500000000000000102")));
    }

    @Test
    @Order(1)
    void getKieSessionBeforeStartUpAnswersInitNonFailureAndStartsInitInTheBackground() throws Exception {
        RuleTestSupport.as(ACC1);
        // Before initialisation the executor answers with INIT_NON_FAILURE rather than a session.
        KDBizException notReady = assertThrows(KDBizException.class, () -> RulesExecutorNoMaven.getKieSession(KEY));
        assertEquals(ResultEnum.INIT_NON_FAILURE.getCode(), notReady.getErrorCode().getCode());

        RuleTestSupport.awaitState(InitStateEnum.COMPLETE);
        // Once the build is COMPLETE, grade 7 yields the bonus 7 * 500 = 3500.
        assertTrue(RuleTestSupport.fireRulePass(RulesExecutorNoMaven.getKieSession(KEY), 7).contains("\"value\":\"3500\""));
    }

    @Test
    @Order(2)
    void executeStateFulFiresTheTargetRulesOnlyWhenThereAreTargetsToMatch() {
        RuleTestSupport.as(ACC2);
        // Grade 7 with target 42 passes the >= 5 test, so target_42 is marked and the reading rule
        // adds "senior". Grade 3 fails it and gets only the bonus 3 * 500 = 1500. Grade 7 with no
        // target to match gets no "senior".
        SceneObject senior = scene(7, true);
        SceneObject junior = scene(3, true);
        SceneObject noTargets = scene(7, false);

        assertTrue(senior.getMatchedResults().containsValue("senior"));
        assertTrue(senior.getMatchedResults().values().toString().contains("\"value\":\"3500\""));
        assertFalse(junior.getMatchedResults().containsValue("senior"));
        assertTrue(junior.getMatchedResults().values().toString().contains("\"value\":\"1500\""));
        assertFalse(noTargets.getMatchedResults().containsValue("senior"));
    }

    @Test
    @Order(3)
    void aKeyThatNoAccountHasEndsInExeSessionNullOrFiresNothing() {
        RuleTestSupport.as(ACC1);
        // An unknown key makes getKieSession throw EXE_SESSION_NULL. By the next assertion,
        // executeStateFul throws nothing for that key and leaves the results empty.
        KDBizException noSession = assertThrows(KDBizException.class, () -> RulesExecutorNoMaven.getKieSession("nokey"));
        assertEquals(ResultEnum.EXE_SESSION_NULL.getCode(), noSession.getErrorCode().getCode());

        SceneObject sceneObject = new SceneObject();
        RulesExecutorNoMaven.executeStateFul("nokey", sceneObject);
        assertTrue(sceneObject.getMatchedResults().isEmpty());
    }

    /**
     * ruleType is not set here, unlike fireRulePass. The scene goes through executeStateFul, and
     * 42 is added to toMatchTargetRule only when withTarget is true.
     */
    private static SceneObject scene(int grade, boolean withTarget) {
        SceneObject sceneObject = new SceneObject();
        sceneObject.getInputParams().put("grade", grade);
        if (withTarget) {
            sceneObject.getToMatchTargetRule().add(42L);
        }
        RulesExecutorNoMaven.executeStateFul(KEY, sceneObject);
        return sceneObject;
    }
}
