package org.drools.compiler.builder.impl.mvn;

import org.drools.compiler.builder.impl.KnowledgeBuilderConfigurationImpl;
import org.drools.core.impl.InternalKnowledgeBase;

/**
 * Stand-in for the host's no-Maven Drools knowledge builder: Drools 7's own, compiling with the
 * kbase's class loader into packages of its own. Nothing reaches the kbase before its caller adds
 * the packages, so a DRL with errors leaves the kbase as it was.
 */
public class KnowledgeBuilderImpl extends org.drools.compiler.builder.impl.KnowledgeBuilderImpl {

    public KnowledgeBuilderImpl(InternalKnowledgeBase kBase) {
        super(new KnowledgeBuilderConfigurationImpl(kBase.getRootClassLoader()));
    }
}
