/*
 * Test-compiles runtime rules with Drools and reports whether they build. For each map entry it
 * declares a knowledge base named from the key, with equality behaviour, cloud event mode and the
 * key's default package. Each knowledge base gets one stateful session that uses the real-time
 * clock. Rule resources built from the collections are written into the same in-memory file
 * system. buildAll then runs once, and the result is true only if no error-level message appears.
 * Any exception while declaring models or writing resources is logged and makes the method return
 * false before the build.
 */
package kd.hr.bree.business.tool;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.business.helper.RuleServiceHelper;
import kd.hr.bree.common.tool.RuleNamesTool;

import org.drools.compiler.kie.builder.impl.mvn.KieBuilderImpl;
import org.drools.compiler.kie.builder.impl.mvn.KieFileSystemImpl;
import org.drools.compiler.kproject.models.KieModuleModelImpl;
import org.kie.api.builder.Message;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieModuleModel;
import org.kie.api.builder.model.KieSessionModel;
import org.kie.api.builder.mvn.KieBuilder;
import org.kie.api.builder.mvn.KieFileSystem;
import org.kie.api.conf.EqualityBehaviorOption;
import org.kie.api.conf.EventProcessingOption;
import org.kie.api.io.Resource;
import org.kie.api.runtime.conf.ClockTypeOption;

/**
 * @Description: 运行时规则预编译工具
 */
public class RuleCompileTool {

    private static final Log LOGGER = LogFactory.getLog(RuleCompileTool.class);


    public static boolean preCompile(Map<String, DynamicObjectCollection> runtimeRuleMap) {
        KieModuleModel kieModuleModel = new KieModuleModelImpl();
        KieFileSystem kfs = new KieFileSystemImpl().writeKModuleXML(kieModuleModel.toXML());
        try {
            // With an empty map, no knowledge base is declared, and buildAll still runs on the
            // bare module file.
            runtimeRuleMap.forEach((kbaseKey, ids) -> {
                KieBaseModel kieBaseModel = kieModuleModel.newKieBaseModel(RuleNamesTool.getKBaseName(kbaseKey))
                        .setEqualsBehavior(EqualityBehaviorOption.EQUALITY)
                        .setEventProcessingMode(EventProcessingOption.CLOUD)
                        .addPackage(RuleNamesTool.getPackageDefaultName(kbaseKey));
                kieBaseModel.newKieSessionModel(RuleNamesTool.getKSessionName(kbaseKey))
                        .setType(KieSessionModel.KieSessionType.STATEFUL)
                        .setClockType(ClockTypeOption.get("realtime"));
                runtimeRuleMap.forEach((key, ruleCol) -> {
                    Resource resource = RuleServiceHelper.getRuleResourceByCollection(ruleCol,false);
                    kfs.write(resource);
                });
            });
        } catch (Exception e) {
            LOGGER.error(e);
            return false;
        }

        KieBuilder kb = new KieBuilderImpl(kfs).buildAll();
        // Errors are logged with the full results text. Warning and info messages do not fail the
        // check.
        if (kb.getResults().hasMessages(Message.Level.ERROR)) {
            LOGGER.error(kb.getResults().toString());
        }
        return !kb.getResults().hasMessages(Message.Level.ERROR);
    }
}
