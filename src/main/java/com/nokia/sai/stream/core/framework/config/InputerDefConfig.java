/*
 * Pairs an inputer definition name with the class name that implements it, read from the inputer
 * definitions file.
 */
package com.nokia.sai.stream.core.framework.config;

import java.io.Serializable;

public class InputerDefConfig implements Serializable {

    private static final long serialVersionUID = 1839227784833735461L;

    private String name;
    private String inputerClass;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInputerClass() {
        return inputerClass;
    }

    public void setInputerClass(String inputerClass) {
        this.inputerClass = inputerClass;
    }

    @Override
    public String toString() {
        return "InputerDefConfig [name=" + name + ", inputerClass=" + inputerClass + "]";
    }

}
