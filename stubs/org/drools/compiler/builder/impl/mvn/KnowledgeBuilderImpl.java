package org.drools.compiler.builder.impl.mvn;

import org.drools.core.impl.InternalKnowledgeBase;

/**
 * Stand-in for the host's no-Maven Drools knowledge builder: Drools 7's own.
 */
public class KnowledgeBuilderImpl extends org.drools.compiler.builder.impl.KnowledgeBuilderImpl {

    public KnowledgeBuilderImpl(InternalKnowledgeBase kBase) {
        super(kBase);
    }
}
