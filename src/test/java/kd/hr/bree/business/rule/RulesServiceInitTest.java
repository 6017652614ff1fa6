/*
 * Checks that RulesServiceInit.start builds the knowledge base of every configured account before
 * returning: the state is COMPLETE with no wait, and each account's session yields the example
 * bonus.
 */
package kd.hr.bree.business.rule;

import static kd.hr.bree.business.rule.RuleTestSupport.ACC1;
import static kd.hr.bree.business.rule.RuleTestSupport.ACC2;
import static kd.hr.bree.business.rule.RuleTestSupport.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.hr.bree.common.constants.InitStateEnum;

import org.junit.jupiter.api.Test;

class RulesServiceInitTest {

    @Test
    void startBuildsTheKBasesOfEveryAccountAndCompilesTheirRules() throws Exception {
        RuleTestSupport.setting(ACC1, ACC2);
        RuleTestSupport.lay(ACC1, ACC2);
        RuleTestSupport.as(ACC1);

        new RulesServiceInit().start();

        assertEquals(InitStateEnum.COMPLETE, RulesExecutorNoMaven.getInitState());
        // ACC2 is checked as well as ACC1, the account start ran under. Grade 4 gives 4 * 500 =
        // 2000.
        for (String account : new String[] {ACC2, ACC1}) {
            RuleTestSupport.as(account);
            assertTrue(RuleTestSupport.fireRulePass(RulesExecutorNoMaven.getKieSession(KEY), 4).contains("\"value\":\"2000\""));
        }
    }
}
