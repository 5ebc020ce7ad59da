package com.nokia.sai.stream.core.interfaces.service;

import com.nokia.sai.stream.core.exception.AppException;

/**
 * 前置处理预留接口
 */
public interface PretreatService {
    <T> Object pretreat(T data) throws AppException;
}
