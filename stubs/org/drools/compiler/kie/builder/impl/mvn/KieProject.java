package org.drools.compiler.kie.builder.impl.mvn;

/**
 * Stand-in for the host's no-Maven Drools project: Drools 7's KieProject.
 */
public interface KieProject extends org.drools.compiler.kie.builder.impl.KieProject {
}
