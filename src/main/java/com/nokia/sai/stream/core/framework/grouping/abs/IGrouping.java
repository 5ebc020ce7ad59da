package com.nokia.sai.stream.core.framework.grouping.abs;

/**
 * send returns nothing; nonBlockingSend reports whether the data went out.
 */
public interface IGrouping {


    public void send(Object data);


    /**
     * 非阻塞式的数据输出
     *
     * @param data
     * @return 是否发送成功
     */
    boolean nonBlockingSend(Object data);


}
