/*
 * Compiles formula classes at run time with Javassist from method source text in a CounterKpiInfo
 * and hands out new instances of them. makeKpiFormula builds a class named after the KPI entity
 * class plus a Formula suffix, extending KpiFormula and implementing IKpiFormula, defines it in a
 * private class loader and caches it by entity class name; getKpiFormula only reads that cache.
 * clean drops cache and loader together, so later builds start over.
 */
package com.nokia.sai.stream.core.util.kpi;

import com.nokia.sai.stream.core.config.biz.exchange.CounterKpiInfo;
import com.nokia.sai.stream.core.entity.IKpiFormula;
import com.nokia.sai.stream.core.entity.KpiFormula;
import com.nokia.sai.stream.core.exception.AppException;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiFormulaMaker {
	/**
	 * Appended to the entity class name, e.g. entity name X yields the class XFormula.
	 */
	public static final String LAST_NAME = "Formula";
	 
	private static Logger logger = LoggerFactory.getLogger(KpiFormulaMaker.class);

	// Map<kpiEntityClassName, 最新生成的code类>
	private static volatile Map<String, Class<?>> classMap = new ConcurrentHashMap<>();
	// 在空类加载器的基础上生成最新的code类
	private static volatile ClassLoader kpiClassLoader = new URLClassLoader(new URL[0]);

	// 丢弃已生成的类及其类加载器
	public static synchronized void clean() {
		// Both references are replaced, not cleared, so instances already handed out keep their
		// classes; a name can be defined only once per loader, so rebuilding after clean needs the
		// new loader too.
		classMap = new ConcurrentHashMap<>();
		// With no URLs, the loader delegates lookups to its parent, the system class loader, and
		// holds only the classes toClass defines in it.
		kpiClassLoader = new URLClassLoader(new URL[0]);
	}
	

	/*
	 * 这个函数就是根据kpiEntityClassName到classMap中找到对应生成的klass, 返回其instance
	 */
	public static IKpiFormula getKpiFormula(String kpiEntityClassName) throws AppException {

		// Lookup only: nothing is compiled here, so this fails until makeKpiFormula has run for
		// the name since the last clean.
		Class<?> tmpClass = classMap.get(kpiEntityClassName);

		if (tmpClass == null) {
			throw new AppException(kpiEntityClassName + " not found!");
		}

		try {
			IKpiFormula kpiFormula = (IKpiFormula) tmpClass.newInstance();
			return kpiFormula;
		} catch (InstantiationException e) {
			logger.error("KpiFormula InstantiationException. \n" + kpiEntityClassName);
			throw new AppException("KpiEntity InstantiationException.", e);
		} catch (IllegalAccessException e) {
			logger.error("KpiFormula IllegalAccessException. \n" + kpiEntityClassName);
			throw new AppException("KpiFormula IllegalAccessException.", e);
		}
	}

	/*
	 * 作用: CounterKpiInfo.methodStr --> IKpiFormula
	 * 生成的类存储在classMap中
	 */
	public static IKpiFormula makeKpiFormula(CounterKpiInfo counterKpiInfo) throws AppException {

		Class<?> tmpClass = classMap.get(counterKpiInfo.getKpiEntityClassName());

		if (tmpClass == null) {
			// Unlocked fast path on the concurrent map; the recheck under the class lock, the same
			// lock clean holds, keeps two threads from defining one name twice.
			synchronized (KpiFormulaMaker.class) {
				tmpClass = classMap.get(counterKpiInfo.getKpiEntityClassName());
				if (tmpClass == null) {
					ClassPool clazzPool = new ClassPool(ClassPool.getDefault());
					clazzPool.importPackage("com.nokia.sai.stream.core.exception.AppException");
					clazzPool.importPackage("com.nokia.sai.stream.core.entity.CounterEntity");

					/*
					 * 新构建类 kpiEntityClassName + Formula 
					 */
					CtClass newKpiEntityCtClazz = clazzPool
							.makeClass(counterKpiInfo.getKpiEntityClassName() + LAST_NAME);

					/*
					 * 将class系统IKpiFormula设为其接口
					 */
					CtClass ctIKpiFormulaClazz = null;
					try {
						ctIKpiFormulaClazz = clazzPool.get(IKpiFormula.class.getName());
					} catch (NotFoundException e) {
						throw new AppException("IKpiFormula class not found.", e);
					}
					newKpiEntityCtClazz.setInterfaces(new CtClass[] { ctIKpiFormulaClazz });

					try {
						/*
						 * 父类为KpiFormula
						 */
						CtClass ctKpiFormulaClazz = clazzPool.get(KpiFormula.class.getName());
						newKpiEntityCtClazz.setSuperclass(ctKpiFormulaClazz);
					} catch (NotFoundException e) {
						throw new AppException("KpiFormula class not found.", e);
					} catch (CannotCompileException e) {
						throw new AppException("KpiFormula setSuperclass CannotCompileException.", e);
					}


					/*
					 * calculate函数 + counterKpiMapping函数
					 */
					try {
						// Each string must be a complete method declaration Javassist can compile;
						// a syntax error or unknown name surfaces as CannotCompileException, which
						// is logged with the sources and wrapped.
						CtMethod calculateCtMethod = CtNewMethod.make(counterKpiInfo.getCalculateMethodString(),
								newKpiEntityCtClazz); // 将calculate()函数加到klass中
						newKpiEntityCtClazz.addMethod(calculateCtMethod);
						// counterKpiMapping()
						CtMethod counterKpiMappingCtMethod = CtNewMethod.make(counterKpiInfo.getCounterKpiMappingMethodString(), newKpiEntityCtClazz);
						newKpiEntityCtClazz.addMethod(counterKpiMappingCtMethod);

						/*
						 * 将klass放入classMap中
						 */ 
						classMap.put(counterKpiInfo.getKpiEntityClassName(),
								newKpiEntityCtClazz.toClass(kpiClassLoader, null));
						// The class went into the current kpiClassLoader, which clean cannot swap
						// during this block since both hold the class lock.
						tmpClass = classMap.get(counterKpiInfo.getKpiEntityClassName());
					} catch (CannotCompileException e) {
						logger.error("KpiFormula CannotCompileException. \n" + counterKpiInfo.getKpiEntityClassName()
								+ "\n" + counterKpiInfo.getCalculateMethodString() + "\n"
								+ counterKpiInfo.getCounterKpiMappingMethodString());
						throw new AppException("KpiFormula CannotCompileException.", e);
					}
				}
			}
		}

		try {
			// Every call returns a new instance; failures are logged with the entity class name
			// and both method sources, then wrapped.
			IKpiFormula kpiFormula = (IKpiFormula) tmpClass.newInstance();
			return kpiFormula;
		} catch (InstantiationException e) {
			logger.error("KpiFormula InstantiationException. \n" + counterKpiInfo.getKpiEntityClassName() + "\n"
					+ counterKpiInfo.getCalculateMethodString() + "\n"
					+ counterKpiInfo.getCounterKpiMappingMethodString());
			throw new AppException("KpiEntity InstantiationException.", e);
		} catch (IllegalAccessException e) {
			logger.error("KpiFormula IllegalAccessException. \n" + counterKpiInfo.getKpiEntityClassName() + "\n"
					+ counterKpiInfo.getCalculateMethodString() + "\n"
					+ counterKpiInfo.getCounterKpiMappingMethodString());
			throw new AppException("KpiFormula IllegalAccessException.", e);
		}
	}

}
