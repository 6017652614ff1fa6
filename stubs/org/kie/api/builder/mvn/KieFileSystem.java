package org.kie.api.builder.mvn;

import org.kie.api.io.Resource;

/**
 * Stand-in for the host's no-Maven Drools file system: Drools 7's KieFileSystem, whose writes give
 * back this type.
 */
public interface KieFileSystem extends org.kie.api.builder.KieFileSystem {
    @Override
    KieFileSystem writeKModuleXML(String content);

    @Override
    KieFileSystem write(Resource resource);
}
