package org.drools.compiler.kie.builder.impl.mvn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.drools.core.impl.KnowledgeBaseFactory;
import org.kie.api.KieBase;
import org.kie.api.KieBaseConfiguration;
import org.kie.api.KieServices;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieSessionModel;
import org.kie.api.runtime.KieSession;

/**
 * Stand-in for the host's no-Maven Drools container: Drools 7's container of the built project,
 * plus the kbases added while it runs, each opened by the name of its ksession. A ksession name
 * it does not know gives a null session, as Drools does.
 */
public class KieContainerImpl extends org.drools.compiler.kie.builder.impl.KieContainerImpl implements KInternalKieContainer {
    private final Map<String, KieBase> addedKieBases = new ConcurrentHashMap<>();
    private final Map<String, String> addedKieBaseBySession = new ConcurrentHashMap<>();

    public KieContainerImpl(String containerId, KieProject kieProject) {
        super(containerId, kieProject, KieServices.Factory.get().getRepository());
    }

    @Override
    public KieBase addKieBase(String kBaseName, KieBaseModel kieBaseModel, KieSessionModel kieSessionModel) {
        KieBaseConfiguration conf = KnowledgeBaseFactory.newKnowledgeBaseConfiguration();
        conf.setOption(kieBaseModel.getEqualsBehavior());
        conf.setOption(kieBaseModel.getEventProcessingMode());
        KieBase kieBase = KnowledgeBaseFactory.newKnowledgeBase(kBaseName, conf);
        addedKieBases.put(kBaseName, kieBase);
        addedKieBaseBySession.put(kieSessionModel.getName(), kBaseName);
        return kieBase;
    }

    @Override
    public KieBase getKieBase(String kBaseName, KieBaseConfiguration conf) {
        KieBase added = addedKieBases.get(kBaseName);
        return added != null ? added : getKieBase(kBaseName);
    }

    @Override
    public KieSession newKieSession(String kSessionName) {
        String addedKieBase = addedKieBaseBySession.get(kSessionName);
        return addedKieBase != null ? addedKieBases.get(addedKieBase).newKieSession() : super.newKieSession(kSessionName);
    }
}
