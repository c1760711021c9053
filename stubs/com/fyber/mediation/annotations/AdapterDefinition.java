// Stand-in for the ad SDK's annotation that names an adapter class, its version, API version and features.
package com.fyber.mediation.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterDefinition {
    String name();

    String version();

    int apiVersion();

    String[] sdkFeatures();
}
