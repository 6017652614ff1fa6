/*
 * Scheduled broadcast task that asks RulesExecutorNoMaven to check whether accounts need their
 * rules initialised again. Both execute overloads behave the same way:
 * CheckTaskHelper.checkIntervalAndState gates the run, and when it returns false the task ends
 * without doing anything. Neither overload reads the request context, the parameter map or the
 * broadcast information.
 */
package kd.hr.bree.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.bree.business.rule.CheckTaskHelper;
import kd.hr.bree.business.rule.RulesExecutorNoMaven;

/**
* @description 广播任务，检查各账套是否需要重新初始化规则
 */
public class AccountCheckTask extends AbstractTask implements BroadcastTask {
    private static final Log LOGGER = LogFactory.getLog(AccountCheckTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (!CheckTaskHelper.checkIntervalAndState()){
            return;
        }
        RulesExecutorNoMaven.checkAccountNeedInit();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map, ShardingUtil.BroadcastVO broadcastVO) {
        if (!CheckTaskHelper.checkIntervalAndState()){
            return;
        }
        RulesExecutorNoMaven.checkAccountNeedInit();
    }

}
