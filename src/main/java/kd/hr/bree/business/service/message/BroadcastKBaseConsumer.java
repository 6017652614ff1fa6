/*
 * Receives knowledge-base messages for a tenant and account, logs each one and passes it unchanged
 * to RulesExecutorNoMaven, either with a single key or with a list of keys. Unlike the rule
 * consumer, it does not switch the request context first.
 */
package kd.hr.bree.business.service.message;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.business.rule.RulesExecutorNoMaven;

public class BroadcastKBaseConsumer {
    private static final Log LOGGER = LogFactory.getLog(BroadcastKBaseConsumer.class);

    private BroadcastKBaseConsumer() {

    }

    public static void addKBase(String tenantId, String accountId, String simpleKey) {
        LOGGER.info("0_addKBase message received, tenantId: {}, accountId: {},simpleKey: {} ", tenantId, accountId, simpleKey);
        RulesExecutorNoMaven.addKBase(tenantId, accountId, simpleKey);
    }

    public static void addKBaseBatch(String tenantId, String accountId, List<String> simpleKeys) {
        LOGGER.info("0_addKBaseBatch message received, tenantId: {}, accountId: {},simpleKeys: {} ", tenantId, accountId, simpleKeys);
        RulesExecutorNoMaven.addKBaseBatch(tenantId, accountId, simpleKeys);
    }
}
