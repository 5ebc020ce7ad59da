/*
 * Calls a service over HTTP by posting the parameter to a URL that ClientParser builds from the
 * service name, and returns the response body as a String.
 */
package com.nokia.sai.stream.core.meta.client;

import com.nokia.sai.stream.core.config.meta.ClientParser;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IClient;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import org.springframework.web.client.RestTemplate;

/**
 * 通过REST直接调用服务
 */
public class DirectClient implements IClient {
    private static final long serialVersionUID = -4212071845938379798L;

    private static final AppLogger logger = AppLoggerFactory.getLogger(DirectClient.class);

    /**
     * Transient, so it is null after this Serializable client is deserialized.
     */
    transient RestTemplate restTemplate = new RestTemplate();


    @Override
    public String call(String serviceName, Object param) throws AppException {
        logger.info("DirectClient call ---> " + serviceName);
        String url = ClientParser.assembleDirectRestUrl(serviceName);
        // Recreates the template dropped by serialization before the first post.
        if (restTemplate == null) {
            restTemplate = new RestTemplate();
        }
        return restTemplate.postForObject(url, param, String.class);
    }

}
