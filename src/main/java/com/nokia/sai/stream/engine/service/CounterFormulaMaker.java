/*
 * Builds at run time, with Javassist, a subclass of AbsCounterFormula whose calculate method is
 * generated from the entity's calculate string, and returns a new instance of it. The generated
 * Class is cached per source code in a static map, so code generation and class loading happen
 * once per source code, while each call still gets a fresh object.
 */
package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.entity.AbsCounterFormula;
import com.nokia.sai.stream.core.entity.ICounterFormula;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.metadata.entity.MetaJavaEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.engine.util.JavaUtil;
import com.nokia.sai.stream.engine.util.RuleUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounterFormulaMaker {
    private static Logger                      logger   = LoggerFactory.getLogger(CounterFormulaMaker.class);

    /**
     * Writes happen only while synchronized on this map; ConcurrentHashMap lets the unlocked first
     * lookup run while another thread writes.
     */
    private static Map<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>();

    public static ICounterFormula makeCounterFormula(MetaJavaEntity javaEntity) throws AppException {
        String sourceCode = javaEntity.getSourceCode();
        Class<?> tmpClass = classMap.get(sourceCode);

        if (tmpClass == null) {
            synchronized (classMap) {
                tmpClass = classMap.get(sourceCode);
                // Second check inside the lock: without it, two threads could both generate a
                // class of the same name and try to load it twice.
                if (tmpClass == null) {
                    ClassPool clazzPool = ClassPool.getDefault();
                    // These imports let the generated method source refer to these types by simple
                    // name.
                    clazzPool.importPackage("java.util.List");
                    clazzPool.importPackage("com.nokia.sai.stream.core.entity.XdrEntity");
                    clazzPool.importPackage("com.nokia.sai.stream.core.entity.AbsCounterFormula");
                    clazzPool.importPackage("com.nokia.sai.stream.core.exception.AppException");

                    CtClass counterFormulaCtClazz = clazzPool.makeClass(JavassistUtil.getCounterFormulaClassName(sourceCode));
                    try {
                        CtClass absCounterFormula = clazzPool.get(AbsCounterFormula.class.getName());
                        counterFormulaCtClazz.setSuperclass(absCounterFormula);

                        String calculateMethodStr = JavaUtil.getCounterCalcMethod4Java(sourceCode, javaEntity.getCalculateString());
                        CtMethod calculateCtMethod = CtNewMethod.make(calculateMethodStr, counterFormulaCtClazz);

                        counterFormulaCtClazz.addMethod(calculateCtMethod);
                        // If compiling the method source or loading the class fails, an
                        // AppException is thrown and nothing is cached, so a later call tries
                        // again.
                        tmpClass = counterFormulaCtClazz.toClass();

                        classMap.put(sourceCode, tmpClass);
                    } catch (Exception e) {
                        logger.error("CounterFormulaMaker makeClass error ! sourceCode={}", sourceCode, e);
                        throw new AppException("CounterFormulaMaker makeClass error !", e);
                    }
                }
            }
        }

        try {
            ICounterFormula counterFormula = (ICounterFormula) tmpClass.newInstance();

            return counterFormula;
        } catch (Exception e) {
            logger.error("CounterFormulaMaker newInstance error ! sourceCode={}", sourceCode, e);
            throw new AppException("CounterFormulaMaker newInstance error !", e);
        }
    }

    /**
     * Manual entry point that loads a Java entity for one fixed source code from a local
     * rule-cache directory and generates its formula class once.
     */
    public static void main(String[] args) throws AppException {
        String sourceCode = "TERRACE_MLTE_S1_MME";

        String path = "D:\\NSN\\56_SAIonHadoop\\trunk\\02_Source\\Terrace\\pool-engine\\ruleCache\\" + sourceCode;

        MetaJavaEntity javaEntity = RuleUtil.loadJava(path, sourceCode);

        makeCounterFormula(javaEntity);

        System.out.println("game over!");
    }
}
