/*
 * Fills a new instance of a class from a map of field names to values by reflection; main runs it
 * on a TestPojo.
 */
package com.nokia.sai.stream.core.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ReflectUtil {

    public static void main(String[] args) throws NoSuchFieldException, SecurityException, InstantiationException, IllegalAccessException {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("a", "aaaaa");
        fieldMap.put("b", 123);

        TestPojo testPojo = map2Pojo(fieldMap, TestPojo.class);

        System.out.println(testPojo.getA());
        System.out.println(testPojo.getB());
    }

    /**
     * Each key must name a field declared on clazz itself, not inherited, or NoSuchFieldException
     * ends the call; a value of the wrong type makes Field.set throw.
     */
    public static <T> T map2Pojo(Map<String, ? extends Object> fieldMap, Class<T> clazz) throws NoSuchFieldException, SecurityException, InstantiationException, IllegalAccessException {
        T pojo = clazz.newInstance();
        for (String fieldName : fieldMap.keySet()) {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(pojo, fieldMap.get(fieldName));
        }
        return pojo;
    }
}
