package kd.hr.bree.common.tool;

import kd.bos.context.RequestContext;

/**
 * 规则命名工具. Every name holds the tenant and the account, so the kbases of all accounts share
 * one container. The one-argument forms name the current request context's tenant and account.
 * A package name is "kd.bree.{tenantId}.a{accountId}.{simpleKey}": split on ".", part 2 is the
 * tenant id and part 3 is "a" and the account id.
 */
public class RuleNamesTool {

    private RuleNamesTool() {
    }

    public static String getTenantAccountFlag(String tenantId, String accountId) {
        return tenantId + "_" + accountId;
    }

    public static String getPackageDefaultName(String simpleKey) {
        return getPackageDefaultName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), simpleKey);
    }

    public static String getPackageDefaultName(String tenantId, String accountId, String simpleKey) {
        return "kd.bree." + tenantId + ".a" + accountId + "." + simpleKey;
    }

    public static String getKBaseName(String simpleKey) {
        return getKBaseName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), simpleKey);
    }

    public static String getKBaseName(String tenantId, String accountId, String simpleKey) {
        return "kbase_" + getTenantAccountFlag(tenantId, accountId) + "_" + simpleKey;
    }

    public static String getKSessionName(String simpleKey) {
        return getKSessionName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), simpleKey);
    }

    public static String getKSessionName(String tenantId, String accountId, String simpleKey) {
        return "ksession_" + getTenantAccountFlag(tenantId, accountId) + "_" + simpleKey;
    }

    /**
     * The DRL rule name of a rule design; a target's two rules add "_target" and "_target_else".
     */
    public static String getRuleDrlName(String tenantId, String accountId, String designId) {
        return "rule_" + getTenantAccountFlag(tenantId, accountId) + "_" + designId;
    }

    /**
     * The key of a target's result in SceneObject.getTargetResult().
     */
    public static String getTargetMapKey(String targetId) {
        return "target_" + targetId;
    }
}
