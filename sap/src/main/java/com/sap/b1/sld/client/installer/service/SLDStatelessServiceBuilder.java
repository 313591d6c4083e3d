/*
 * Maps command names to service classes and creates instances on demand. The static initializer
 * scans the classes of this package and registers each one carrying a Service annotation under its
 * name. getServiceInstance looks a name up and instantiates the class through its no-argument
 * constructor.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.common.utils.ClassUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SLDStatelessServiceBuilder {
	private static final Map<String, Class<?>> commandPool = new HashMap<String, Class<?>>();
	
	static {
		initCommandPool();
	}
	
	private static boolean initCommandPool(){
		final Set<Class<?>> result = ClassUtils.getClasses(SLDStatelessServiceBuilder.class.getPackage().getName());
		Service cmd = null;
		if(result != null){
			for(Class<?> cls : result){
				cmd = cls.getAnnotation(Service.class);
				if(cmd == null){
					continue;
				}
				
				// On a duplicate name, registration stops at once, so classes not yet visited stay
				// unregistered.
				if(commandPool.get(cmd.name()) != null){
					System.out.println(String.format("Duplicated name[%s] had been found", cmd.name()));
					return false;
				}
			
				commandPool.put(cmd.name(), cls);
			}
		}
		return true;
	}
	
	public static BaseSLDService getServiceInstance(String	commandName){
		if(commandName == null){
			System.out.println("Invalid service:  " + commandName);
			return null;
		}
		
		final StringBuilder sb = new StringBuilder(commandName);
		
		// A single leading dash is dropped, so -savepwd and savepwd select the same service.
		if(commandName.startsWith("-")){
			sb.deleteCharAt(0);
		}
		
		final Class<?> cls = commandPool.get(sb.toString());
		
		if(cls == null){
			System.out.println("Invalid service:  " + sb.toString());
		}else{
			try {
				// An instantiation failure is printed and turned into null, which is the same
				// result as an unknown name.
				return (BaseSLDService)cls.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Instantiates each registered class once as a check and prints how many constructors
	 * succeeded.
	 */
	public static void main(String[] args){
		int n = 0;
		for(Map.Entry<String, Class<?>> entry : commandPool.entrySet()){
			try {
				entry.getValue().newInstance();
				n++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println(n + " services had passed the class initialization");
	}
}
