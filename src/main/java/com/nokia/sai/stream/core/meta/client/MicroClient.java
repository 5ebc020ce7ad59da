/*
 * Calls a service by loading a remote-client class through the current thread's context class
 * loader on every call, creating a fresh instance with its no-argument constructor, and
 * reflectively invoking its remoteMicroCall(String, Object); the result is cast to String.
 */
package com.nokia.sai.stream.core.meta.client;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IClient;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.lang.reflect.Method;

/**
 * 微服务调用（通过反射加载远程调用客户端）
 */
public class MicroClient implements IClient {
    private static final long serialVersionUID = -105071160148704851L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(MicroClient.class);

    @Override
    public String call(String serviceName, Object param) throws AppException {
        try {
            Class<?> clazz = Class.forName("com.nokia.sai.micro.cloud.frame.remote.RemoteClient", true, Thread.currentThread().getContextClassLoader());
            Method method = clazz.getMethod("remoteMicroCall", String.class, Object.class);
            logger.info("MicroClient call ---> " + serviceName);
            return (String) method.invoke(clazz.newInstance(), serviceName, param);
        } catch (Exception e) {
            throw new AppException(e.getMessage());
        }
    }

}
