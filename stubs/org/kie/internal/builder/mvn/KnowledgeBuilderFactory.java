package org.kie.internal.builder.mvn;

import org.drools.compiler.builder.impl.mvn.KnowledgeBuilderImpl;
import org.drools.core.impl.InternalKnowledgeBase;
import org.kie.api.KieBase;
import org.kie.internal.builder.KnowledgeBuilder;

/**
 * Stand-in for the host's no-Maven Drools builder factory: gives a Drools 7 knowledge builder for
 * packages that the caller then adds to the given kbase.
 */
public class KnowledgeBuilderFactory {

    private KnowledgeBuilderFactory() {
    }

    public static KnowledgeBuilder newKnowledgeBuilder(KieBase kieBase) {
        return new KnowledgeBuilderImpl((InternalKnowledgeBase) kieBase);
    }
}
