/*
 * Runtime-retained class annotation giving a resource's route URI, whether a trailing slash is
 * optional (true by default), and an identity string, all readable by reflection.
 */
package com.cydenex.datastore.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Route annotation for server resource
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceRoute
{
    public String uri() default "";
    public boolean trailingSlashOptional() default true;
    public String identity() default "";
}
