package org.drools.compiler.kie.builder.impl.mvn;

import org.drools.core.impl.InternalKieContainer;
import org.kie.api.KieBase;
import org.kie.api.KieBaseConfiguration;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieSessionModel;

/**
 * Stand-in for the host's no-Maven Drools container type: a Drools 7 container that takes new
 * kbases while it runs.
 */
public interface KInternalKieContainer extends InternalKieContainer {

    /** Adds a kbase and its ksession to the running container and returns the new kbase. */
    KieBase addKieBase(String kBaseName, KieBaseModel kieBaseModel, KieSessionModel kieSessionModel);

    /** The kbase of that name, the one that newKieSession opens sessions on. */
    KieBase getKieBase(String kBaseName, KieBaseConfiguration conf);
}
