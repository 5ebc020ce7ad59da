/*
 * Builds a map from service name to ClientEntity by joining three XML files in one directory.
 * client.xml lists services with a remote id, direct-remote.xml gives an ip and port per remote
 * id, and micro-remote.xml gives a micro app name per remote id. assembleDirectRestUrl fills the
 * public static clientMap from Constants.CLIENT_PATH on first use and turns one entry into an http
 * URL. initClient assigns clientMap as well, so calling it directly reloads what
 * assembleDirectRestUrl sees.
 */
package com.nokia.sai.stream.core.config.meta;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ClientParser {

	public static Map<String, ClientEntity> clientMap;

	public static String assembleDirectRestUrl(String serviceName) throws AppException {
		if (clientMap == null) {
			clientMap = initClient(Constants.CLIENT_PATH);
		}
		// A missing entry, or a null or empty ip or port, is rejected. initClient fills an
		// unmatched remote with empty strings.
		if (clientMap.get(serviceName) == null || clientMap.get(serviceName).getIp() == null
				|| clientMap.get(serviceName).getPort() == null || "".equals(clientMap.get(serviceName).getIp())
				|| "".equals(clientMap.get(serviceName).getPort())) {
			throw new AppException("client.xml or direct-remote.xml config error! service config for serviceName: "
					+ serviceName + " is incomplete");
		}
		StringBuffer res = new StringBuffer();
		res.append("http://").append(clientMap.get(serviceName).getIp()).append(":")
				.append(clientMap.get(serviceName).getPort()).append("/")
				.append(clientMap.get(serviceName).getServiceName().replace(".", "/"));
		return res.toString();
	}

	public static Map<String, ClientEntity> initClient(String path) throws AppException {
		// A parsed client.xml without a service list is rejected on the next line.
		ClientServices csList = xml2Object(path + "client.xml", ClientServices.class);
		if (csList.getClientServices() == null) {
			throw new AppException("client.xml config File has error, please check.");
		}
		// Both remote files must exist, because xml2Object turns a missing file into AppException.
		// The maps returned are never null.
		Map<String, DirectRemote> drMap = initDirectRemote(path + "direct-remote.xml");
		Map<String, MicroRemote> mrMap = initMicroRemote(path + "micro-remote.xml");
		clientMap = new HashMap<>();
		for (ClientService cs : csList.getClientServices()) {
			ClientEntity ce = new ClientEntity();
			ce.setServiceName(cs.getServiceName());
			ce.setRemoteId(cs.getRemoteId());
			// A remote id absent from direct-remote.xml yields empty strings for ip and port, and
			// one absent from micro-remote.xml yields an empty micro app name.
			ce.setIp(drMap.get(cs.getRemoteId()) != null ? drMap.get(cs.getRemoteId()).getIp() : "");
			ce.setPort(drMap.get(cs.getRemoteId()) != null ? drMap.get(cs.getRemoteId()).getPort() : "");
			ce.setMicroAppName(mrMap.get(cs.getRemoteId()) != null ? mrMap.get(cs.getRemoteId()).getMicroAppName() : "");
			// A repeated service name keeps the entry that comes last in file order.
			clientMap.put(cs.getServiceName(), ce);
		}
		return clientMap;
	}

	public static Map<String, DirectRemote> initDirectRemote(String path) throws AppException {
		DirectRemotes drList = xml2Object(path, DirectRemotes.class);
		Map<String, DirectRemote> drMap = new HashMap<>();
		if (drList != null) {
			// A remotes file with no children yields an empty map rather than failing.
			for (DirectRemote dr : drList.getDirectRemotes() != null ? drList.getDirectRemotes()
					: new java.util.ArrayList<DirectRemote>()) {
				// Entries are keyed by remote id, and a repeated id keeps the last one.
				drMap.put(dr.getRemoteId(), dr);
			}
		}
		return drMap;
	}

	public static Map<String, MicroRemote> initMicroRemote(String path) throws AppException {
		MicroRemotes mrList = xml2Object(path, MicroRemotes.class);
		Map<String, MicroRemote> mrMap = new HashMap<>();
		if (mrList != null) {
			for (MicroRemote mr : mrList.getMicroRemotes() != null ? mrList.getMicroRemotes()
					: new java.util.ArrayList<MicroRemote>()) {
				mrMap.put(mr.getRemoteId(), mr);
			}
		}
		return mrMap;
	}

	/**
	 * processAnnotations registers cls's aliases, so the root element must match the alias on cls,
	 * and the unchecked cast relies on that.
	 */
	public static <T> T xml2Object(String path, Class<T> cls) throws AppException {

		File xmlFile = new File(path);
		try (FileInputStream in = new FileInputStream(xmlFile)) {
			XStream xstream = new XStream(new Dom4JDriver());
			xstream.processAnnotations(cls);
			T t = (T) xstream.fromXML(in);
			return t;
		} catch (FileNotFoundException e) {
			throw new AppException(e.getMessage());
		} catch (IOException e) {
			throw new AppException(e.getMessage());
		}

	}

	public static void main(String[] args) {
		try {
			// Demo: builds the URL for one service twice, and the second call reuses the cached
			// clientMap.
			String url = assembleDirectRestUrl("meta.facade.controller.ui.LogicController.insertLogic");
			String str = assembleDirectRestUrl("meta.facade.controller.ui.LogicController.insertLogic");
			System.out.println("====> " + url);
			System.out.println("====> " + str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
