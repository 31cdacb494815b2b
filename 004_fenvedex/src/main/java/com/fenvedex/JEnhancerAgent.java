package com.fenvedex;

import java.security.ProtectionDomain;

import javax.persistence.spi.ClassTransformer;

/**
 * The class transformer a container may install for the engine. Entity classes need no
 * enhancement here, so every class is left as it is.
 */
public final class JEnhancerAgent implements ClassTransformer {

    public static final JEnhancerAgent THIS = new JEnhancerAgent();

    private JEnhancerAgent() {
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        return null;
    }
}
