/*
 * Builds one Drools knowledge base from a list of rule rows, usually on a worker thread. A shared
 * map records each kbase name: false while building, true only after a clean build. The caller's
 * latch is counted down in every path that enters the try block.
 */
package kd.hr.bree.business.rule;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.business.helper.RuleServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.drools.compiler.builder.impl.mvn.KnowledgeBuilderImpl;
import org.drools.compiler.kie.builder.impl.mvn.KInternalKieContainer;
import org.drools.core.RuleBaseConfiguration;
import org.drools.core.impl.InternalKnowledgeBase;
import org.kie.api.KieBaseConfiguration;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.kie.internal.builder.mvn.KnowledgeBuilderFactory;
import org.kie.internal.conf.MaxThreadsOption;

public class InitContainerAndRule {
	private static final Log logger = LogFactory.getLog(InitContainerAndRule.class);

	/**
	 * A name already in initMap, whether true or false, is skipped, so a failed build is not
	 * retried through this method.
	 */
	public static void exec(CountDownLatch latch, KInternalKieContainer kieContainer, String kBaseName, List<Map<String,String>> rules, Map<String, Boolean> initMap, boolean queueFlag) {
		long startTime = System.currentTimeMillis();
		String logMsg = String.format(Locale.ROOT, "ruleEngineExe: 3.3_newThread, kBaseName: %s, currentThread:%s, ruleSize:%s, queueFlag: %s", kBaseName, Thread.currentThread().getName(), rules.size(), queueFlag);
		try {
			// Returns from inside the try block still run the finally block, so the latch is
			// counted down on these early exits too; only the end log at the bottom is skipped.
			if(CollectionUtils.isEmpty(rules)){
				return;
			}
			logger.info("===start_exec, {},latchCount:{} ===", logMsg, latch.getCount());
			// 如果规则已经初始化过，不进行初始化
			if(initMap.containsKey(kBaseName)){
				logger.info("===this_kBase_has_init_return_exec, {},latchCount:{} ===", logMsg, latch.getCount());
				return;
			}

			// Marked false before building so other calls see the kbase as taken while it is still
			// being built.
			initMap.put(kBaseName, false);
			InternalKnowledgeBase knowledgeBase = getKieBase(kieContainer, kBaseName);

			KnowledgeBuilderImpl knowledgeBuilder = (KnowledgeBuilderImpl) KnowledgeBuilderFactory.newKnowledgeBuilder(knowledgeBase);
			long buildStartTime = System.currentTimeMillis();

			// 构造规则统一到一个unit中
			Resource resource = RuleServiceHelper.getRuleResourceByMap(rules);
			knowledgeBuilder.add(resource, ResourceType.DRL);
			logger.info("===exec_build_rules, cost:{},{}", System.currentTimeMillis() - buildStartTime, logMsg);

			// On compile errors the packages are not added and the entry stays false.
			if (knowledgeBuilder.hasErrors()) {
				logger.error("===build rules [{}] Error! knowledgeBuilder.hasErrors()：{}", kBaseName, knowledgeBuilder.getErrors());
			} else {
				knowledgeBase.addPackages(knowledgeBuilder.getKnowledgePackages());
				initMap.put(kBaseName, true);
			}
		} catch (Exception excep) {
			logger.error("===InitContainerAndRule.exec Exception：", excep);
		} finally {
			latch.countDown();
		}

		logger.info("===end_exec, cost:{},{} ===", System.currentTimeMillis() - startTime, logMsg);
	}

	private static InternalKnowledgeBase getKieBase(KInternalKieContainer kieContainer, String kBaseName) {
		// The knowledge base is fetched with a config that caps its thread option at 64.
		KieBaseConfiguration config = new RuleBaseConfiguration();
		config.setOption(MaxThreadsOption.get(64));

		return (InternalKnowledgeBase) kieContainer.getKieBase(kBaseName, config);
	}

}
