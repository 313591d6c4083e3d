/*
 * Maps logon service names to handler classes and creates handlers by name. The map is filled
 * once, when the class is initialized, from the classes that ClassUtils.getClasses finds in the
 * handlers' package and that carry a LogonByService annotation. After that, getInstance only reads
 * the map.
 */
package com.sap.b1.sld.client.logonBy.service;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.logonBy.annotation.LogonByService;
import com.sap.b1.sld.common.utils.ClassUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Service command Factory
 */
public class LogonByServiceFactory {
    private static final Map<String, Class<?>> servicePool = new HashMap<>();
    
    static {
        initCommandPool();
    }
   
    private static boolean initCommandPool() {
    	
        Set<Class<?>> result = ClassUtils.getClasses(LogonByBaseHandler.class.getPackage().getName());   
        if (result != null) {
            for (Class<?> cls : result) {
                LogonByService cmd = cls.getAnnotation(LogonByService.class);
                if (cmd == null) {
                    continue;
                }

                // Two classes with the same name throw during static initialization, so the
                // factory class itself fails to load.
                if (servicePool.get(cmd.name()) != null) {
                    throw new SLDServiceException(String.format("Duplicated name[%s] had been found", cmd.name()));
                }
                servicePool.put(cmd.name(), cls);              
            }
        }
     
        return true;
    }

    public static Object getInstance(String serviceName) {
    	Class<?> cls =servicePool.get(serviceName);
    	if (cls == null) {
            throw new SLDServiceException("Unsupported logonBy service: " + serviceName);
    	}
    	
    	try {
			// Each call builds a new object through the no-argument constructor. A class that
			// cannot be instantiated this way ends in SLDServiceException.
			return cls.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
            throw new SLDServiceException("Failure on initializing logonBy service: " + serviceName);
		}
    }
}
