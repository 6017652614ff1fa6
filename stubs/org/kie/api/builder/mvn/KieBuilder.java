package org.kie.api.builder.mvn;

/**
 * Stand-in for the host's no-Maven Drools builder: Drools 7's KieBuilder, whose buildAll gives
 * back this type.
 */
public interface KieBuilder extends org.kie.api.builder.KieBuilder {
    @Override
    KieBuilder buildAll();
}
