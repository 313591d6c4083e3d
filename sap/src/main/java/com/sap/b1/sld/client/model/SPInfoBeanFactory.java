/*
 * Maps each SPType to its implementing class, filled once by the static initializer from the
 * classes ClassUtils.getClasses returns for package com.sap.b1.sld.client.model.sp. getSPInfo
 * creates a fresh instance of the mapped class on each call. A type with no registered class
 * throws SLDServiceException.
 */
package com.sap.b1.sld.client.model;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;
import com.sap.b1.sld.common.utils.ClassUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPInfoBeanFactory {

	private static final Logger logger = LoggerFactory.getLogger(SPInfoBeanFactory.class);
	/**
	 * Written only while the class initializes, and read-only afterwards.
	 */
	private static final Map<SPInfo.SPType, Class<?>> spImpls;
	static {
		spImpls = new HashMap<SPInfo.SPType, Class<?>>();
		doInit();
	}

	private static void doInit() {
		Set<Class<?>> result = ClassUtils.getClasses("com.sap.b1.sld.client.model.sp");
		if (result != null) {
			for (Class<?> cls : result) {
				if (cls.getSuperclass() == null) {
					continue;
				}
				// Accepts only classes whose direct superclass is SPInfo, compared by name
				// ignoring case. Deeper subclasses are logged and skipped.
				if (!SPInfo.class.getName().equalsIgnoreCase(cls.getSuperclass().getName())) {
					if (SPInfoBeanFactory.logger.isInfoEnabled()) {
						SPInfoBeanFactory.logger.info(String.format("Current class [%s] is not a subclass of %s", cls.getName(), SPInfo.class.getName()));
					}
					continue;
				}
				// Classes without the SPEntity annotation are skipped without any log.
				SPEntity entity = cls.getAnnotation(SPEntity.class);
				if (entity == null) {
					continue;
				}
				String name = entity.name();
				if (name == null) {
					name = cls.getSimpleName();
				}
				// valueOf throws IllegalArgumentException for a name that is not in the enum,
				// which makes class initialization fail.
				SPInfo.SPType spType = SPInfo.SPType.valueOf(name);
				if (spType == null) {
					throw new SLDServiceException("Unknown SP type: " + spType);
				}
				// If a second class maps to the same type, it replaces the first.
				SPInfoBeanFactory.spImpls.put(spType, cls);
			}
		}
	}

	/**
	 * clss serves only to infer T, and the cast is unchecked. If clss does not match the class
	 * registered for spType, a ClassCastException surfaces at the caller's assignment.
	 */
	public static final <T extends SPInfo> T getSPInfoObject(final SPInfo.SPType spType, Class<T> clss) {
		SPInfo spInfo = getSPInfo(spType);
		return (T) spInfo;
	}

	public static final SPInfo getSPInfo(final SPInfo.SPType spType) {
		Class<?> spClss = spImpls.get(spType);
		if (spClss == null) {
			throw new SLDServiceException("Unknown SP type: " + spType);
		}
		try {
			// Needs an accessible no-argument constructor. Any reflection failure is logged and
			// rethrown as SLDServiceException.
			return (SPInfo) spClss.newInstance();
		} catch (Exception e) {
			logger.error("Error on loading SP implement classes", e);
			throw new SLDServiceException("Error on loading SP implement classes", e);
		}
	}

}
