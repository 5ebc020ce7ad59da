package com.nokia.sai.stream.core.util;

/**
 * Sample bean for ReflectUtil.map2Pojo, which sets its fields a and b by name.
 */
public class TestPojo {

    private String a;
    private int b;

    public String getA() {
        return a;
    }

    public int getB() {
        return b;
    }
}
