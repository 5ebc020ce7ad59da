package com.nokia.sai.stream.core.interfaces;

import com.nokia.sai.stream.core.exception.AppException;

import java.io.Serializable;

/**
 * 客户端接口
 */
public interface IClient extends Serializable {

    /**
     * 调用方法
     */
    String call(String serviceName, Object param) throws AppException;

}
