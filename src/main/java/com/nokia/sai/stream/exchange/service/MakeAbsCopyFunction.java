/*
 * Builds a subclass of AbsCopyFunction at runtime with Javassist, adds a method compiled from the
 * config's counter-to-KPI mapping source, and returns a new instance of it. Classes are cached in
 * the map from JavassistUtil.getClassMap() under fTableName + "_" + counterCode, so each
 * table/counter pair is generated once and later calls only instantiate. The same composite string
 * also names the class through getCopyFunctionClassName. Generation happens under a lock on the
 * cache map. Failures are rethrown as AppException after the config's class name and method
 * sources are logged.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.config.biz.exchange.CounterKpiInfo;
import com.nokia.sai.stream.core.entity.AbsCopyFunction;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MakeAbsCopyFunction {
	private static Logger logger = LoggerFactory.getLogger(MakeAbsCopyFunction.class);
	private static Map<String, Class<?>> classMap = JavassistUtil.getClassMap();

	/**
	 * 制造继承AbsCopyFunction抽象类的class
	 * 
	 * @param counterKpiInfo
	 *            指标计算配置信息
	 * @return AbsCopyFunction
	 * @throws AppException
	 *             自定义异常
	 */
	public static AbsCopyFunction makeCopyFunction(CounterKpiInfo counterKpiInfo) throws AppException {
		// For example, fTableName "f1" and counterCode "c2" give "f1_c2". The same string is used
		// for lookup, for class naming and for caching, so all of these uses must stay in step.
		Class<?> tmpClass = classMap.get(counterKpiInfo.getfTableName() + "_" + counterKpiInfo.getCounterCode());
		if (tmpClass == null) {
			synchronized (classMap) {
				// Rechecked under the lock so that two threads racing on a new key do not both
				// define the same class name in the system class loader, which would fail.
				tmpClass = classMap.get(counterKpiInfo.getfTableName() + "_" + counterKpiInfo.getCounterCode());
				if (tmpClass == null) {
					// 创建ClassPool
					ClassPool clazzPool = new ClassPool(ClassPool.getDefault());
					// 引入类所依赖的包
					clazzPool.importPackage("com.nokia.sai.stream.core.entity.CounterEntity");
					clazzPool.importPackage("com.nokia.sai.stream.core.exception.AppException");
					clazzPool.importPackage("com.nokia.sai.stream.core.entity.CountValue");
					// 创建CopyFunction的类
					CtClass copyFunctionCtClazz = clazzPool.makeClass(getCopyFunctionClassName(counterKpiInfo.getfTableName() + "_" + counterKpiInfo.getCounterCode()));

					// 利用抽象类AbsCopyFunction，让JavaRuntime实现多态
					try {
						CtClass ctAbsCopyFunctionClazz = clazzPool.get(AbsCopyFunction.class.getName());
						copyFunctionCtClazz.setSuperclass(ctAbsCopyFunctionClazz);
					} catch (NotFoundException e) {
						throw new AppException("CounterEntity class not found.", e);
					} catch (CannotCompileException e) {
						throw new AppException("CounterEntity setSuperclass CannotCompileException.", e);
					}

					// 添加counter到指标的映射方法
					try {
						// The mapping source must be a full method declaration that compiles
						// against the new subclass; the imports above let it name CounterEntity,
						// AppException and CountValue directly.
						CtMethod counterKpiMappingCtMethod = CtNewMethod.make(counterKpiInfo.getCounterKpiMappingMethodString(), copyFunctionCtClazz);
						copyFunctionCtClazz.addMethod(counterKpiMappingCtMethod);

						// 加载CopyFunction的类并缓存，供后续使用
						classMap.put(counterKpiInfo.getfTableName() + "_" + counterKpiInfo.getCounterCode(),
								copyFunctionCtClazz.toClass(ClassLoader.getSystemClassLoader(), null));
						tmpClass = classMap.get(counterKpiInfo.getfTableName() + "_" + counterKpiInfo.getCounterCode());
					} catch (CannotCompileException e) {
						// The log includes both method sources from the config, although only the
						// mapping source is compiled here.
						logger.error("KpiEntity CannotCompileException. \n" + counterKpiInfo.getKpiEntityClassName() + "\n"
								+ counterKpiInfo.getCalculateMethodString() + "\n"
								+ counterKpiInfo.getCounterKpiMappingMethodString());
						throw new AppException("KpiEntity CannotCompileException.", e);
					}
				}
			}
		}

		// 用JavaRuntime动态生成对象
		try {
            AbsCopyFunction absCopyFunction = (AbsCopyFunction) tmpClass.newInstance();
			return absCopyFunction;
		} catch (InstantiationException e) {
			logger.error("KpiEntity InstantiationException. \n" + counterKpiInfo.getKpiEntityClassName() + "\n"
					+ counterKpiInfo.getCalculateMethodString() + "\n" + counterKpiInfo.getCounterKpiMappingMethodString());
			throw new AppException("KpiEntity InstantiationException.", e);
		} catch (IllegalAccessException e) {
			logger.error("KpiEntity IllegalAccessException. \n" + counterKpiInfo.getKpiEntityClassName() + "\n"
					+ counterKpiInfo.getCalculateMethodString() + "\n" + counterKpiInfo.getCounterKpiMappingMethodString());
			throw new AppException("KpiEntity IllegalAccessException.", e);
		}
	}

	/**
	 * Places the generated class in com.nokia.sai.stream.core.entity.counter, with a name
	 * converted from destCode by StringUtil.converCode2ClassName and ending in CopyFunction.
	 */
	public static String getCopyFunctionClassName(String destCode) {
		StringBuffer classNameBuffer = new StringBuffer();
		classNameBuffer.append("com.nokia.sai.stream.core.entity.counter.");
		classNameBuffer.append(StringUtil.converCode2ClassName(destCode));
		classNameBuffer.append("CopyFunction");
		return classNameBuffer.toString();
	}
}
