package com.sap.b1.sld.client.logonBy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * LogonByService annotation maps a LogonBy service name to its handler class.
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LogonByService {
	/**
	 * Must be unique across annotated handlers; LogonByServiceFactory throws on a duplicate name.
	 */
	String name(); 
}
