/*
 * Throttles the rule library init check, letting it through at most once per interval and never
 * while an init is running.
 */
package kd.hr.bree.business.rule;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.common.constants.InitStateEnum;

/**
 * 规则库初始化检查的时间间隔与状态判断
 */
public class CheckTaskHelper {

	private static final Log LOGGER = LogFactory.getLog(CheckTaskHelper.class);

	/**
	 * Ten minutes less one second: 600000 - 1000 = 599000 ms.
	 */
	private static final long TIME_INTERVAL = 1000 * 60 * 10 - 1000;

	/**
	 * Synchronized so that when several threads race inside one window, only the first gets true,
	 * because it stamps the new check time before returning.
	 */
	public static synchronized boolean checkIntervalAndState() {
		long curTime = System.currentTimeMillis();
		// 时间间隔未到或规则库正在初始化时，不执行检查
		if (curTime - RulesExecutorNoMaven.getLastCheckInitTime() > TIME_INTERVAL
				&& InitStateEnum.RUNNING != RulesExecutorNoMaven.getInitState()) {

			RulesExecutorNoMaven.setLastCheckInitTime(curTime);
			return true;
		}
		return false;
	}

}
