package kd.hr.bree.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.hr.bree.business.rule.RulesExecutorNoMaven;
import kd.hr.bree.business.rule.RulesServiceInit;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;

/**
 * Plays the host platform's part: names two tenant accounts, lays the schema and one rule of the
 * scene key "salary" into each account's database, starts the module as the platform's app
 * starter does, and runs the rules on a scene object.
 */
public class RuleEngineExample {
    private static final DBRoute ROUTE = new DBRoute("hmp");
    private static final String SIMPLE_KEY = "salary";

    public static void main(String[] args) throws Exception {
        System.setProperty("kd.accounts", "tenant1:1500000000000000001,tenant2:1500000000000000002");
        for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
            RequestContextCreator.createForPreheat(account.getTenantId(), account.getAccountId());
            layRule(account.getTenantId(), account.getAccountId(), 1500000000000000101L);
        }

        RequestContextCreator.createForPreheat("tenant1", "1500000000000000001");
        new RulesServiceInit().start();
        System.out.println("init state: " + RulesExecutorNoMaven.getInitState());
        for (int grade : new int[] {3, 7}) {
            SceneObject sceneObject = new SceneObject();
            sceneObject.getInputParams().put("grade", grade);
            RulesExecutorNoMaven.executeStateFul(SIMPLE_KEY, sceneObject);
            System.out.println("grade " + grade + " -> " + sceneObject.getMatchedResults().values());
        }
    }

    /** Lays the schema, the kbase key and one rule into the current account's database. */
    public static void layRule(String tenantId, String accountId, long ruleDesignId) throws Exception {
        String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, SIMPLE_KEY);
        String drl;
        try (InputStream in = RuleEngineExample.class.getResourceAsStream("salary.drl")) {
            drl = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("${package}", packageName)
                    .replace("${ruleName}", RuleNamesTool.getRuleDrlName(tenantId, accountId, String.valueOf(ruleDesignId)))
                    .replace("${ruleDesignId}", String.valueOf(ruleDesignId));
        }
        DB.execute(ROUTE, "RUNSCRIPT FROM 'classpath:/db/brm_drl_schema.sql'");
        DB.execute(ROUTE, "INSERT INTO t_brm_drlkbase (fkbasekey) VALUES (?)", SIMPLE_KEY);
        DB.execute(ROUTE, "INSERT INTO t_brm_drlrule (fid, fkbasekey, fpackagename, frulecontent) VALUES (?, ?, ?, ?)",
                ruleDesignId, SIMPLE_KEY, packageName, drl);
    }
}
