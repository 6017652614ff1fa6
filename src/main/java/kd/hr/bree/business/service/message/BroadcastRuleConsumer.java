/*
 * Receives rule-change messages for a tenant and account and forwards them to
 * RulesExecutorNoMaven. Before updating rules or targets, it makes sure the current thread's
 * request context belongs to the given tenant and account. If it does not, a preheat context is
 * created and the thread pauses briefly. Removals skip that step and call the same removeRules
 * method, with a flag set to true for targets and false for rules. If switching the context fails,
 * the error is logged and rethrown as KDBizException, so the executor is never reached on that
 * path.
 */
package kd.hr.bree.business.service.message;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.business.rule.RulesExecutorNoMaven;

public class BroadcastRuleConsumer {

    private static final Log logger = LogFactory.getLog(BroadcastRuleConsumer.class);

    /**
     * Milliseconds the thread sleeps after a new preheat context is created, before the caller
     * goes on to the executor.
     */
    private static final int DELAY_MILLIS = 150;

    private BroadcastRuleConsumer() {

    }

    public static void updateRules(String tenantId, String accountId, String simpleKey, List<Long> ruleDesignIdList) {
        logger.info("0_updateRules message received, tenantId: {}, accountId: {},simpleKey: {},ruleDesignIdList: {}",
            tenantId, accountId, simpleKey, ruleDesignIdList);
        // The context has to be in place before the executor call; the id list text is used only
        // in the log lines.
        transferContext(tenantId, accountId,ruleDesignIdList.toString());
        RulesExecutorNoMaven.updateRules(tenantId, accountId, simpleKey, ruleDesignIdList);
    }

    public static void updateTargets(String tenantId, String accountId, Map<String, List<Long>> ruleMap) {
        logger.info("0_updateTargets message received, tenantId: {}, accountId: {}, ruleMap: {} ", tenantId, accountId, ruleMap);
        transferContext(tenantId, accountId,ruleMap.toString());
        RulesExecutorNoMaven.updateTargets(tenantId, accountId, ruleMap);
    }

    public static void removeRules(String tenantId, String accountId, Map<String, List<Long>> ruleDesignIdMap){
        logger.info("0_removeRules message received, tenantId: {}, accountId: {}, ruleDesignIdList: {} ", tenantId, accountId, ruleDesignIdMap);
        // The false flag, against true in removeTargets, is the only difference between the two
        // removal paths.
        RulesExecutorNoMaven.removeRules(tenantId, accountId,false, ruleDesignIdMap);
    }

    public static void removeTargets(String tenantId, String accountId, Map<String, List<Long>> targetIdMap){
        logger.info("0_removeTargets message received, tenantId: {}, accountId: {}, targetIdMap: {} ", tenantId, accountId, targetIdMap);
        RulesExecutorNoMaven.removeRules(tenantId, accountId,true, targetIdMap);
    }


    private static void transferContext(String tenantId, String accountId,String idsLogStr){
        try {
            RequestContext ctx = RequestContext.get();
            // Returns early when a context already exists for the same tenant and account. A null
            // tenantId or accountId throws NullPointerException here, and the catch turns that
            // into KDBizException.
            if (null != ctx && tenantId.equals(ctx.getTenantId()) && accountId.equals(ctx.getAccountId())) {
                logger.info("1_transferContext_sameContext_DoNotNeedTransfer!TenantId: {},AccountId: {} ,paramLogStr: {} ", tenantId,accountId,idsLogStr);
                return;
            }
            RequestContextCreator.createForPreheat(tenantId,accountId);
            logger.info("1_transferContext_createForPreheat_finish!TenantId: {},AccountId: {} ,paramLogStr: {} ", tenantId,accountId,idsLogStr);
            // An InterruptedException from this sleep also lands in the catch below and becomes a
            // KDBizException.
            Thread.sleep(DELAY_MILLIS);
        } catch (Exception ex) {
            String msg = String.format(Locale.ROOT,"1_transferContext_failed. tenantId: %s,accountId: %s, paramLogStr: %s",tenantId,accountId,idsLogStr);
            logger.error(msg);
            throw new KDBizException(ex, new ErrorCode("", msg));
        }
    }
}
