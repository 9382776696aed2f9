package com.eltavan.mmoskilltree.integration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for declaring an integration adapter's metadata — which domain it serves and its
 * priority. Lower priority number wins. The registry iterates all adapters of a given domain in
 * priority order and activates the first one whose initialize() returns true.
 *
 * <p>Adapters are registered explicitly in {@link IntegrationRegistry#resolve()} (not classpath
 * scanning); adapters without this annotation are skipped.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationMeta {
    /** The domain this adapter integrates with. */
    IntegrationDomain domain();

    /**
     * Priority when multiple adapters of the same domain are available. Lower wins.
     */
    int priority() default 100;
}
