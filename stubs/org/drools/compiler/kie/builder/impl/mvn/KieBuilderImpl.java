package org.drools.compiler.kie.builder.impl.mvn;

import org.kie.api.builder.mvn.KieBuilder;
import org.kie.api.builder.mvn.KieFileSystem;

/**
 * Stand-in for the host's no-Maven Drools builder: Drools 7's, building the kmodule and resources
 * of the file system.
 */
public class KieBuilderImpl extends org.drools.compiler.kie.builder.impl.KieBuilderImpl implements KieBuilder {

    public KieBuilderImpl(KieFileSystem kieFileSystem) {
        super(kieFileSystem);
    }

    @Override
    public KieBuilder buildAll() {
        super.buildAll();
        return this;
    }
}
