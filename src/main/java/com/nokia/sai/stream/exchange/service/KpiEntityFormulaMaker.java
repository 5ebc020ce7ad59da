/*
 * Builds a class at runtime with Javassist that extends AbsKpiEntityFormula, implements
 * IKpiEntityFormula and carries a method compiled from the configured calculation source, then
 * returns a new instance of it. The generated class is loaded into the system class loader and
 * cached in the map from JavassistUtil.getClassMap() under the config's fTableName. Later calls
 * for the same table therefore skip generation and only instantiate. Generation runs under a lock
 * on that map, and lookup or compile failures surface as AppException.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.config.biz.exchange.CounterKpiInfo;
import com.nokia.sai.stream.core.entity.AbsKpiEntityFormula;
import com.nokia.sai.stream.core.entity.IKpiEntityFormula;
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

public class KpiEntityFormulaMaker {
	private static Logger logger = LoggerFactory.getLogger(KpiEntityFormulaMaker.class);
	/**
	 * Cache of generated classes keyed by fTableName and also the lock for generation; a table
	 * seen once keeps its first class for the life of the map.
	 */
	private static Map<String, Class<?>> classMap = JavassistUtil.getClassMap();

	/**
	 * 制造实现IKpiEntityFormula接口的class
	 * 
	 * @param counterKpiInfo
	 *            指标计算配置信息
	 * @return IKpiEntityFormula
	 * @throws AppException
	 *             自定义异常
	 */
	public static IKpiEntityFormula makeKpiFormula(CounterKpiInfo counterKpiInfo) throws AppException {
		Class<?> tmpClass = classMap.get(counterKpiInfo.getfTableName());
		if (tmpClass == null) {
			// Second lookup inside the lock, because another thread may have generated and cached
			// the class between the first check and acquiring the lock. Defining the same class
			// name twice in one class loader would fail.
			synchronized (classMap) {
				tmpClass = classMap.get(counterKpiInfo.getfTableName());
				if (tmpClass == null) {
					// 创建ClassPool
					ClassPool clazzPool = new ClassPool(ClassPool.getDefault());
					// 引入类所依赖的包
					clazzPool.importPackage("com.nokia.sai.stream.core.entity.CounterEntity");
					clazzPool.importPackage("com.nokia.sai.stream.core.exception.AppException");
					clazzPool.importPackage("com.nokia.sai.stream.core.entity.CountValue");
					// 创建KpiEntity的类
					CtClass newKpiEntityCtClazz = clazzPool.makeClass(counterKpiInfo.getKpiEntityClassName());
					CtClass ctIKpiFormulaClazz;
					try {
						ctIKpiFormulaClazz = clazzPool.get(IKpiEntityFormula.class.getName());
					} catch (NotFoundException e) {
						throw new AppException("IKpiEntityFormula class not found.", e);
					}
					// 利用接口IKpiEntityFormula，让JavaRuntime实现多态
					newKpiEntityCtClazz.setInterfaces(new CtClass[]{ctIKpiFormulaClazz});
					
					// 利用抽象类AbsKpiEntityFormula，让JavaRuntime实现多态
					try {
						CtClass ctAbsKpiEntityFormulaClazz = clazzPool.get(AbsKpiEntityFormula.class.getName());
						newKpiEntityCtClazz.setSuperclass(ctAbsKpiEntityFormulaClazz);
					} catch (NotFoundException e) {
						throw new AppException("CounterEntity class not found.", e);
					} catch (CannotCompileException e) {
						throw new AppException("CounterEntity setSuperclass CannotCompileException.", e);
					}

					// 添加KpiEntity的计算方法
					try {
                        // The source must be a complete method declaration that compiles against
                        // the new class. Because of the imports above, it may name CounterEntity,
                        // AppException and CountValue by simple name.
                        CtMethod calculateCtMethod = CtNewMethod.make(counterKpiInfo.getCalculateMethodString(), newKpiEntityCtClazz);
                        newKpiEntityCtClazz.addMethod(calculateCtMethod);

                        // 加载KpiEntity的类并缓存，供后续使用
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

		// 用JavaRuntime动态生成对象
		try {
            // A fresh instance is created on every call, whether or not the class came from the
            // cache, so each caller gets its own formula object.
            IKpiEntityFormula kpiFormula = (IKpiEntityFormula) tmpClass.newInstance();
			return kpiFormula;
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
}
