/*
 * Reads the service configuration file through ServerConfigUtil, picks the named service and
 * copies its settings into a new SourceServiceEntity, with the service URL cut back to its base. A
 * file that cannot be read or a name that is not found surfaces as AppException.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.access.entity.SourceServiceEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.jalrorio.bighead.roe.meta.common.MetaException;
import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;
import com.jalrorio.bighead.roe.meta.webservice.util.ServerConfigUtil;

import java.util.Map;

public class SourceServiceUtil {
    /**
     * 通过配置文件获取访问系统服务实体
     *
     * @param filePath    config file path
     * @param serviceName name of the service to look up
     */
    public static SourceServiceEntity getSourceServiceEntity(String filePath, String serviceName) throws AppException {
        Map<String,WebServiceEntity> map;
        try {
            map = ServerConfigUtil.getWebServiceEntityMap(filePath);
        } catch (MetaException e) {
            throw new AppException("getWebServiceEntity error path: "+filePath,e);
        }
        // An absent name gives null here and is turned into AppException rather than returned.
        WebServiceEntity wsEntity = map.get(serviceName);
        if(wsEntity == null){
            throw new AppException("No found serviceName : "+serviceName);
        }

        String url = wsEntity.getServiceUrl();
        if(url!=null&&url.length()>0){
            // Keeps everything up to and including the last slash, so "a/b/Svc" becomes "a/b/"; a
            // URL with no slash becomes empty, since lastIndexOf gives -1.
            url = url.substring(0,url.lastIndexOf("/")+1);
        }
        SourceServiceEntity entity = new SourceServiceEntity();
        entity.setConnectionTimeout(wsEntity.getConnectionTimeout());
        entity.setPassword(wsEntity.getPassword());
        entity.setReceiveTimeout(wsEntity.getReceiveTimeout());
        entity.setServiceClass(wsEntity.getServiceClass());
        entity.setServiceImplClass(wsEntity.getServiceImplClass());
        entity.setServiceName(wsEntity.getServiceName());
        entity.setServiceUrl(url);
        entity.setUserName(wsEntity.getUserName());

        return entity;
    }
}
