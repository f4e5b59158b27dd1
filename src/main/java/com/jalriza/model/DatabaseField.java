/*
 * Runtime annotation that gives each model field the name of the database column it maps to.
 */
package com.jalriza.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface DatabaseField {
	
	String name();
}
