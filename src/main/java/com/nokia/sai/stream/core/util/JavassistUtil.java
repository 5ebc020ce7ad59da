/*
 * Creates, caches and instantiates classes generated at run time with Javassist as subclasses of
 * XdrEntity and CounterEntity. Each getter looks its code up in classMap, generates the class on a
 * miss while holding the map's lock, and then calls newInstance. The generated classes add nothing
 * to their superclass except a per-code name built by getXdrClassName or getCounterClassName. The
 * XDR, XDR-error and counter getters share one map, which other code can read or replace through
 * the accessors. Failures are logged and turn into a null result.
 */
package com.nokia.sai.stream.core.util;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import it.unimi.dsi.fastutil.shorts.Short2ObjectOpenHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;

public class JavassistUtil {
	private static final AppLogger logger = AppLoggerFactory.getLogger(JavassistUtil.class);
	/**
	 * Key is the raw code string, or the code plus "_Error" for error classes; the value is the
	 * loaded class, so a code is normally generated only once.
	 */
	private static Map<String, Class<?>> classMap = Collections.synchronizedMap(new HashMap<String, Class<?>>());

	public static XdrEntity getXdrInstance(String sourceCode) {
		try {
			// The first read takes no lock of its own on a hit; the second read inside the block
			// stops two threads that both missed from generating the same class name twice.
			Class<?> tmpClass = classMap.get(sourceCode);
			if (tmpClass == null) {
				try {
					// Collections.synchronizedMap guards its own calls with this same monitor, so
					// other lookups wait while a class is being generated.
					synchronized (classMap) {
						tmpClass = classMap.get(sourceCode);
						if (tmpClass == null) {
							tmpClass = createXdrDynamicClass(sourceCode, XdrEntity.class);
							classMap.put(sourceCode, tmpClass);
						}
					}
				} catch (Exception e) {
					// A creation failure is only logged. tmpClass stays null, so newInstance then
					// throws NullPointerException and the outer catch returns null.
					logger.error("JavassistUtil createDynamicClass error," + " sourceCode=" + sourceCode + ".", e);
				}
			}
			return (XdrEntity) tmpClass.newInstance();
		} catch (Exception e) {
			logger.error("JavassistUtil getXdrInstance error : ", e);
			return null;
		}
	}

	public static XdrEntity getXdrErrorInstance(String sourceCode) {
		try {
			// Error classes are cached and named from the code plus "_Error"; for example,
			// "PS_DNS" is stored under the key "PS_DNS_Error".
			sourceCode = sourceCode + "_Error";
			Class<?> tmpClass = classMap.get(sourceCode);
			if (tmpClass == null) {
				try {
					synchronized (classMap) {
						tmpClass = classMap.get(sourceCode);
						if (tmpClass == null) {
							tmpClass = createXdrDynamicClass(sourceCode, XdrEntity.class);
							classMap.put(sourceCode, tmpClass);
						}
					}
				} catch (Exception e) {
					logger.error("JavassistUtil createDynamicClass error," + " sourceCode=" + sourceCode + ".", e);
				}
			}
			return (XdrEntity) tmpClass.newInstance();
		} catch (Exception e) {
			logger.error("JavassistUtil getXdrErrorInstance error : ", e);
			return null;
		}
	}

	/**
	 * Same cache pattern as getXdrInstance, keyed by counterCode and built as a CounterEntity
	 * subclass.
	 */
	public static CounterEntity getCounterInstance(String counterCode) {
		try {
			Class<?> tmpClass = classMap.get(counterCode);
			if (tmpClass == null) {
				try {
					synchronized (classMap) {
						tmpClass = classMap.get(counterCode);
						if (tmpClass == null) {
							tmpClass = createCounterDynamicClass(counterCode, CounterEntity.class);
							classMap.put(counterCode, tmpClass);
						}
					}
				} catch (Exception e) {
					logger.error("JavassistUtil createDynamicClass error," + " counterCode=" + counterCode + ".", e);
				}
			}
			return (CounterEntity) tmpClass.newInstance();
		} catch (Exception e) {
			logger.error("JavassistUtil getCounterInstance error : ", e);
			return null;
		}
	}

	private static Class<?> createXdrDynamicClass(String sourceCode, Class<?> superClazz) throws Exception {
		Class<?> tmpClass = classMap.get(sourceCode);
		if (tmpClass != null)
			return tmpClass;

		// The default pool is process-wide. The ClassClassPath entries let it find the superclass
		// and the fastutil map class through the class loaders that loaded them.
		ClassPool clazzPool = ClassPool.getDefault();
		clazzPool.insertClassPath(new ClassClassPath(superClazz));
		clazzPool.insertClassPath(new ClassClassPath(Short2ObjectOpenHashMap.class));

		// the generated class is an empty subclass of the given super class
		CtClass ctSuperClazz = clazzPool.get(superClazz.getName());
		CtClass ctClazz = clazzPool.makeClass(getXdrClassName(sourceCode));
		ctClazz.setSuperclass(ctSuperClazz);
		
		// toClass defines and loads the class. The cache keeps the same name from being passed
		// here again, because a class loader rejects a second definition of a name.
		return ctClazz.toClass();
	}

	private static Class<?> createCounterDynamicClass(String counterCode, Class<?> superClazz) throws Exception {
		Class<?> tmpClass = classMap.get(counterCode);
		if (tmpClass != null)
			return tmpClass;

		ClassPool clazzPool = ClassPool.getDefault();
		clazzPool.insertClassPath(new ClassClassPath(superClazz));
		clazzPool.insertClassPath(new ClassClassPath(Short2ObjectOpenHashMap.class));

		CtClass ctSuperClazz = clazzPool.get(superClazz.getName());
		CtClass ctClazz = clazzPool.makeClass(getCounterClassName(counterCode));
		ctClazz.setSuperclass(ctSuperClazz);
		
		return ctClazz.toClass();
	}

	/**
	 * Builds the name from the xdr entity package, then converCode2ClassName(sourceCode), then the
	 * suffix "XdrEntity".
	 */
	public static String getXdrClassName(String sourceCode) {
		StringBuffer xdrClassNameBuffer = new StringBuffer();
		xdrClassNameBuffer.append("com.nokia.sai.stream.core.entity.xdr.");
		xdrClassNameBuffer.append(StringUtil.converCode2ClassName(sourceCode));
		xdrClassNameBuffer.append("XdrEntity");
		
		return xdrClassNameBuffer.toString();
	}

	public static String getCounterClassName(String destCode) {
		StringBuffer counterClassNameBuffer = new StringBuffer();
		counterClassNameBuffer.append("com.nokia.sai.stream.core.entity.counter.");
		counterClassNameBuffer.append(StringUtil.converCode2ClassName(destCode));
		counterClassNameBuffer.append("CounterEntity");
		
		return counterClassNameBuffer.toString();
	}

	/**
	 * Uses the xdr package, not the counter one, with the suffix "CounterFormulaEntity".
	 */
	public static String getCounterFormulaClassName(String sourceCode) {
		StringBuffer counterFormulaClassNameBuffer = new StringBuffer();
		counterFormulaClassNameBuffer.append("com.nokia.sai.stream.core.entity.xdr.");
		counterFormulaClassNameBuffer.append(StringUtil.converCode2ClassName(sourceCode));
		counterFormulaClassNameBuffer.append("CounterFormulaEntity");
		
		return counterFormulaClassNameBuffer.toString();
	}

	/**
	 * Requires an accessible no-argument constructor; any lookup or construction exception is
	 * passed to the caller.
	 */
	public static Object getReflectObjectInstance(String className) throws Exception {
		Class<?> clazz = Class.forName(className);
		return clazz.newInstance();
	}
	
	public static Map<String, Class<?>> getClassMap() {
		return classMap;
	}

	/**
	 * After replacement, the getters read and lock whatever map is set here, and classes cached
	 * only in the old map are no longer found.
	 */
	public static void setClassMap(Map<String, Class<?>> classMap) {
		JavassistUtil.classMap = classMap;
	}
	
	/**
	 * Demo that creates one XDR instance and one counter instance and prints details of each.
	 */
	public static void main(String[] args) {
		XdrEntity xdr = getXdrInstance("PS_DNS");
		
		System.out.println(xdr.getClass().getName());
		
		CounterEntity counter = getCounterInstance("I_USER_CELL_H");
		
		System.out.println(counter.getSliceTime());
	}
}
