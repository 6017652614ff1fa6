/*
 * Gives the rule tests one account setup. Each test names its accounts, lays the example rule into
 * their databases, then binds an account to the current thread before each executor call. The
 * stubbed database and the sessions follow whichever account is bound, so the binding order
 * decides which account a call touches.
 */
package kd.hr.bree.business.rule;

import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContextCreator;
import kd.hr.bree.common.constants.InitStateEnum;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.example.RuleEngineExample;

import org.kie.api.runtime.KieSession;

/**
 * Plays the host for the rule tests: accounts are "tenantId:accountId", each with the example's
 * "salary" rule (bonus = grade * 500) in its database.
 */
public final class RuleTestSupport {
    public static final String KEY = "salary";
    public static final String ACC1 = "tenant1:1500000000000000001";
    public static final String ACC2 = "tenant2:1500000000000000002";
    public static final String ACC3 = "tenant3:1500000000000000003";

    private RuleTestSupport() {
    }

    /** Names the accounts in the accounts setting. */
    public static void setting(String... accounts) {
        System.setProperty("kd.accounts", String.join(",", accounts));
    }

    /** Lays the example's schema and rule into each account's database. */
    public static void lay(String... accounts) throws Exception {
        for (String account : accounts) {
            // The first two colon-separated parts are the tenant and the account; a value without
            // a colon throws ArrayIndexOutOfBoundsException.
            String[] ids = account.split(":");
            // The context must be bound before layRule, because the DB stub opens the database of
            // the thread's current account.
            RequestContextCreator.createForPreheat(ids[0], ids[1]);
            RuleEngineExample.layRule(ids[0], ids[1], 1500000000000000101L);
        }
    }

    public static void as(String account) {
        String[] ids = account.split(":");
        RequestContextCreator.createForPreheat(ids[0], ids[1]);
    }

    /**
     * Fires one "rule" pass and disposes the session, so the session cannot be used again. The
     * matched values come back as text for contains checks; grade 7 gives 7 * 500 = 3500.
     */
    public static String fireRulePass(KieSession session, int grade) {
        SceneObject sceneObject = new SceneObject();
        sceneObject.getInputParams().put("grade", grade);
        sceneObject.setRuleType("rule");
        session.insert(sceneObject);
        session.fireAllRules();
        session.dispose();
        return sceneObject.getMatchedResults().values().toString();
    }

    public static void awaitState(InitStateEnum state) throws InterruptedException {
        // Polls every 50 ms for up to 60 seconds. On timeout it returns silently and leaves the
        // failure to the caller's next assertion.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (RulesExecutorNoMaven.getInitState() != state && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
    }
}
