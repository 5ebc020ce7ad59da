/*
 * Compiles a KPI entity class at run time with Javassist from source text held in a CounterKpiInfo
 * and returns a new instance of it. The class extends KpiEntity, implements IKpiEntity, and gets
 * calculate and counterKpiMapping methods built from the info's two method strings. Generated
 * classes are cached in the map from JavassistUtil, keyed by table name, and defined in the system
 * class loader.
 */
package com.nokia.sai.stream.core.util.kpi;

import com.nokia.sai.stream.core.config.biz.exchange.CounterKpiInfo;
import com.nokia.sai.stream.core.entity.IKpiEntity;
import com.nokia.sai.stream.core.entity.KpiEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.JavassistUtil;

import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiEntityMaker {
	private static Logger logger = LoggerFactory.getLogger(KpiEntityMaker.class);
	private static Map<String, Class<?>> classMap = JavassistUtil.getClassMap();

	public static IKpiEntity makeKpiEntity(CounterKpiInfo counterKpiInfo) throws AppException {
		// Keyed by fTableName, not by class name, so a second info with the same table name gets
		// the class built for the first, whatever its method strings.
		Class<?> tmpClass = classMap.get(counterKpiInfo.getfTableName());

		if (tmpClass == null) {
			// Checked again under the map's lock so concurrent first calls for one table build and
			// define the class only once.
			synchronized (classMap) {
				tmpClass = classMap.get(counterKpiInfo.getfTableName());
				if (tmpClass == null) {
					// A child pool of the default one keeps the new CtClass out of the shared
					// default pool.
					ClassPool clazzPool = new ClassPool(ClassPool.getDefault());

					// Lets the method source text name these classes without their package.
					clazzPool.importPackage("com.nokia.sai.stream.core.entity.CounterEntity");
					clazzPool.importPackage("com.nokia.sai.stream.core.exception.AppException");

					CtClass newKpiEntityCtClazz = clazzPool.makeClass(counterKpiInfo.getKpiEntityClassName());

					CtClass ctIKpiEntityClazz = null;
					try {
						ctIKpiEntityClazz = clazzPool.get(IKpiEntity.class.getName());
					} catch (NotFoundException e) {
						throw new AppException("IKpiEntityFormula class not found.", e);
					}
					newKpiEntityCtClazz.setInterfaces(new CtClass[] { ctIKpiEntityClazz });

					try {
						CtClass ctKpiEntityClazz = clazzPool.get(KpiEntity.class.getName());
						newKpiEntityCtClazz.setSuperclass(ctKpiEntityClazz);
					} catch (NotFoundException e) {
						throw new AppException("CounterEntity class not found.", e);
					} catch (CannotCompileException e) {
						throw new AppException("CounterEntity setSuperclass CannotCompileException.", e);
					}

					try {
						// calculate() and counterKpiMapping() come from the configured source text.
						CtMethod calculateCtMethod = CtNewMethod.make(counterKpiInfo.getCalculateMethodString(), newKpiEntityCtClazz);
						newKpiEntityCtClazz.addMethod(calculateCtMethod);
						CtMethod counterKpiMappingCtMethod = CtNewMethod.make(counterKpiInfo.getCounterKpiMappingMethodString(), newKpiEntityCtClazz);
						newKpiEntityCtClazz.addMethod(counterKpiMappingCtMethod);
						// A loader can define a given class name only once, so the Class cached
						// here is what every later call for this table reuses.
						classMap.put(counterKpiInfo.getfTableName(), newKpiEntityCtClazz.toClass(ClassLoader.getSystemClassLoader(), null));
						tmpClass = classMap.get(counterKpiInfo.getfTableName());
					} catch (CannotCompileException e) {
						logger.error("KpiEntity CannotCompileException. \n" + counterKpiInfo.getKpiEntityClassName() + "\n"
								+ counterKpiInfo.getCalculateMethodString() + "\n"
								+ counterKpiInfo.getCounterKpiMappingMethodString());
						throw new AppException("KpiEntity CannotCompileException.", e);
					}
				}
			}
		}


		try {
			// Every call returns a fresh instance of the cached class; failures are logged with
			// the class name and both method sources before being wrapped.
			IKpiEntity kpiEntity = (IKpiEntity) tmpClass.newInstance();
			return kpiEntity;
		} catch (InstantiationException e) {
			logger.error("KpiEntity InstantiationException. \n" + counterKpiInfo.getKpiEntityClassName() + "\n"
					+ counterKpiInfo.getCalculateMethodString() + "\n"
					+ counterKpiInfo.getCounterKpiMappingMethodString());
			throw new AppException("KpiEntity InstantiationException.", e);
		} catch (IllegalAccessException e) {
			logger.error("KpiEntity IllegalAccessException. \n" + counterKpiInfo.getKpiEntityClassName() + "\n"
					+ counterKpiInfo.getCalculateMethodString() + "\n"
					+ counterKpiInfo.getCounterKpiMappingMethodString());
			throw new AppException("KpiEntity IllegalAccessException.", e);
		}
	}

}
