package org.drools.compiler.kie.builder.impl.mvn;

import org.drools.compiler.kie.builder.impl.InternalKieModule;
import org.kie.api.builder.KieModule;

/**
 * Stand-in for the host's no-Maven Drools project of a built module: Drools 7's.
 */
public class KieModuleKieProject extends org.drools.compiler.kie.builder.impl.KieModuleKieProject implements KieProject {

    public KieModuleKieProject(KieModule kieModule) {
        super((InternalKieModule) kieModule);
    }
}
