/*
 * Checks that AccountCheckTask loads an account that joins the setting after start-up. It also
 * checks that a second run inside the check interval starts nothing.
 */
package kd.hr.bree.business.task;

import static kd.hr.bree.business.rule.RuleTestSupport.ACC1;
import static kd.hr.bree.business.rule.RuleTestSupport.ACC2;
import static kd.hr.bree.business.rule.RuleTestSupport.ACC3;
import static kd.hr.bree.business.rule.RuleTestSupport.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.ShardingUtil;
import kd.hr.bree.business.rule.RuleTestSupport;
import kd.hr.bree.business.rule.RulesExecutorNoMaven;
import kd.hr.bree.business.rule.RulesServiceInit;
import kd.hr.bree.common.constants.InitStateEnum;

import org.junit.jupiter.api.Test;

class AccountCheckTaskTest {

    @Test
    void loadsTheAccountsThatJoinedAfterStartUpOnceAnInterval() throws Exception {
        // All three databases are laid, but start-up sees only ACC1. Adding ACC2 afterwards makes
        // it a newly joined account.
        RuleTestSupport.setting(ACC1);
        RuleTestSupport.lay(ACC1, ACC2, ACC3);
        RuleTestSupport.as(ACC1);
        new RulesServiceInit().start();
        RuleTestSupport.setting(ACC1, ACC2);
        RuleTestSupport.as(ACC1);
        AccountCheckTask task = new AccountCheckTask();

        // The two-argument run loads ACC2 in the background, so the test waits for COMPLETE.
        task.execute(RequestContext.get(), new HashMap<>());
        RuleTestSupport.awaitState(InitStateEnum.COMPLETE);

        RuleTestSupport.as(ACC2);
        // ACC2 now has a session; grade 2 gives 2 * 500 = 1000.
        assertTrue(RuleTestSupport.fireRulePass(RulesExecutorNoMaven.getKieSession(KEY), 2).contains("\"value\":\"1000\""));

        RuleTestSupport.setting(ACC1, ACC2, ACC3);
        RuleTestSupport.as(ACC1);
        long lastCheck = RulesExecutorNoMaven.getLastCheckInitTime();
        // ACC3 has joined, yet the broadcast run within the interval leaves the state COMPLETE and
        // lastCheckInitTime unchanged, so no new check ran.
        task.execute(RequestContext.get(), new HashMap<>(), new ShardingUtil.BroadcastVO());
        assertEquals(InitStateEnum.COMPLETE, RulesExecutorNoMaven.getInitState());
        assertEquals(lastCheck, RulesExecutorNoMaven.getLastCheckInitTime());
    }
}
