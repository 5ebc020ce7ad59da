/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.webservice.util.WebServiceClientUtil, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.webservice.util;

import com.alibaba.fastjson.JSON;
import com.jalrorio.bighead.roe.meta.common.MetaException;
import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds clients of the metadata web services. A client implements the service's interface
 * (serviceClass of the config file); each call is sent as an HTTP POST of the JSON array of its
 * arguments to serviceUrl/methodName, and the JSON answer is read as the method's return type.
 */
public class WebServiceClientUtil {

	/**
	 * Returns a client of the service named serviceName in the web service config file.
	 */
	public Object getWebService(String configFile, String serviceName) throws MetaException {
		Map<String, WebServiceEntity> map = ServerConfigUtil.getWebServiceEntityMap(configFile);
		final WebServiceEntity entity = map.get(serviceName);
		if (entity == null) {
			throw new MetaException("no web service named " + serviceName + " in " + configFile);
		}
		Class<?> serviceClass;
		try {
			serviceClass = Class.forName(entity.getServiceClass(), true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new MetaException("service class not found: " + entity.getServiceClass(), e);
		}
		return Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[] { serviceClass },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(this, args);
						}
						String answer = post(entity, method.getName(), JSON.toJSONString(args == null ? new Object[0] : args));
						return JSON.parseObject(answer, method.getGenericReturnType());
					}
				});
	}

	/**
	 * Sends one call and returns the answer body. An answer other than 200 becomes a MetaException
	 * carrying the body.
	 */
	private static String post(WebServiceEntity entity, String methodName, String body) throws MetaException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(entity.getServiceUrl() + "/" + methodName).openConnection();
			if (entity.getConnectionTimeout() != null && entity.getConnectionTimeout().length() > 0) {
				conn.setConnectTimeout(Integer.parseInt(entity.getConnectionTimeout()));
			}
			if (entity.getReceiveTimeout() != null && entity.getReceiveTimeout().length() > 0) {
				conn.setReadTimeout(Integer.parseInt(entity.getReceiveTimeout()));
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = conn.getResponseCode();
			InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			String answer = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			if (code != 200) {
				throw new MetaException(entity.getServiceName() + "." + methodName + " failed (" + code + "): " + answer);
			}
			return answer;
		} catch (MetaException e) {
			throw e;
		} catch (Exception e) {
			throw new MetaException(entity.getServiceName() + "." + methodName + " failed", e);
		}
	}

}
