package kd.hr.bree.business.rule;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 规则注册流程
 */
public class RulesServiceInit implements AppStarter {

	private static final Log logger = LogFactory.getLog(RulesServiceInit.class);

	/**
	 * Runs when the app starts, logs a marker, then hands off to RulesExecutorNoMaven.init to set
	 * up the rules.
	 */
	@Override
	public void start() {

		logger.info("=========RulesServiceInit_start_in_AppStarter=========");

		// init rule by app start
		RulesExecutorNoMaven.init();
	}

}
