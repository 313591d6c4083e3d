/*
 * Runtime-retained annotation for types that carries a required name string, readable through
 * reflection.
 */
package com.sap.b1.sld.client.model.sp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SPEntity {
	String name();
}
