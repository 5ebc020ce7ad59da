/*
 * Two transport modes, each carrying a capitalised display value such as "Queue".
 */
package com.nokia.sai.stream.core.constants;

public enum TransModeEnum  {
    QUEUE("Queue"), TOPIC("Topic");

    private final String value;

    private TransModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
