package org.drools.compiler.kie.builder.impl.mvn;

import org.kie.api.builder.mvn.KieFileSystem;
import org.kie.api.io.Resource;

/**
 * Stand-in for the host's no-Maven Drools file system: Drools 7's in-memory one.
 */
public class KieFileSystemImpl extends org.drools.compiler.kie.builder.impl.KieFileSystemImpl implements KieFileSystem {

    @Override
    public KieFileSystem writeKModuleXML(String content) {
        super.writeKModuleXML(content);
        return this;
    }

    @Override
    public KieFileSystem write(Resource resource) {
        super.write(resource);
        return this;
    }
}
