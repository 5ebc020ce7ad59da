/*
 * Loads the client map for concurrent callers. getConfig joins client.xml, direct-remote.xml and
 * micro-remote.xml from Constants.CLIENT_PATH into a map from service name to ClientEntity and
 * caches it in a volatile field. A lock with a second null check lets one thread load the map
 * while the others wait, and the map is published only once it is fully built. Unlike
 * ClientParser, a missing remote file is logged and treated as empty, but client.xml must still
 * exist.
 */
package com.nokia.sai.stream.core.config.meta;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MetaConfigParser {

	private static final AppLogger logger = AppLoggerFactory.getLogger(MetaConfigParser.class);
	private static volatile Map<String, ClientEntity> clientMap;
	private static final Lock lock = new ReentrantLock();

	public static Map<String, ClientEntity> getConfig() throws AppException {
		// Fast path: once the map is published it is returned without taking the lock.
		if (clientMap != null)
			return clientMap;
		lock.lock();
		try {
			// Checked again after taking the lock, because another thread may have finished
			// loading in the meantime.
			if (clientMap != null)
				return clientMap;
			return initClient(Constants.CLIENT_PATH);
		} catch (Exception e) {
			// Every failure, including the AppException from initClient, is wrapped again in an
			// AppException with an empty message. clientMap stays null, so a later call tries
			// again.
			throw new AppException("", e);
		} finally {
			lock.unlock();
		}
	}

	private static Map<String, ClientEntity> initClient(String path) throws AppException {
		ClientServices csList = xml2Object(path + "client.xml", ClientServices.class);
		// csList is null when client.xml is missing, because xml2Object returns null in that case
		// instead of throwing.
		if (csList == null || csList.getClientServices() == null) {
			throw new AppException("client.xml config File has error, please check.");
		}
		Map<String, DirectRemote> drMap = initDirectRemote(path + "direct-remote.xml");
		Map<String, MicroRemote> mrMap = initMicroRemote(path + "micro-remote.xml");
		// The map is filled locally and assigned to clientMap only at the end, so readers of the
		// volatile field never see it half built.
		Map<String, ClientEntity> map = new HashMap<>();
		for (ClientService cs : csList.getClientServices()) {
			ClientEntity ce = new ClientEntity();
			ce.setServiceName(cs.getServiceName());
			ce.setRemoteId(cs.getRemoteId());
			// A remote id missing from direct-remote.xml, or that file being absent, leaves ip and
			// port as empty strings. The micro app name follows the same rule.
			ce.setIp(drMap.get(cs.getRemoteId()) != null ? drMap.get(cs.getRemoteId()).getIp() : "");
			ce.setPort(drMap.get(cs.getRemoteId()) != null ? drMap.get(cs.getRemoteId()).getPort() : "");
			ce.setMicroAppName(mrMap.get(cs.getRemoteId()) != null ? mrMap.get(cs.getRemoteId()).getMicroAppName() : "");
			map.put(cs.getServiceName(), ce);
		}
		clientMap = map;
		return map;
	}

	private static Map<String, DirectRemote> initDirectRemote(String path) throws AppException {
		DirectRemotes drList = xml2Object(path, DirectRemotes.class);
		Map<String, DirectRemote> drMap = new HashMap<>();
		// drList is null when the file does not exist, which yields an empty map.
		if (drList != null) {
			for (DirectRemote dr : drList.getDirectRemotes() != null ? drList.getDirectRemotes()
					: new java.util.ArrayList<DirectRemote>()) {
				drMap.put(dr.getRemoteId(), dr);
			}
		}
		return drMap;
	}

	private static Map<String, MicroRemote> initMicroRemote(String path) throws AppException {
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

	private static <T> T xml2Object(String path, Class<T> cls) throws AppException {

		File xmlFile = new File(path);
		// A missing file is logged and null is returned, and each caller decides whether that is
		// fatal.
		if(!xmlFile.exists()) {
			logger.error("metaConfig file:"+path+" is not exist!");
			return null;
		}
		try (FileInputStream in = new FileInputStream(xmlFile)) {
			XStream xstream = new XStream(new Dom4JDriver());
			xstream.processAnnotations(cls);
			T t = (T) xstream.fromXML(in);
			return t;
		} catch (IOException e) {
			// Read errors after the existence check, including a file that disappears in between,
			// become AppException with the cause kept.
			throw new AppException("", e);
		}
	}

	public static void main(String[] args) {
		try {
			// Demo: parses client.xml on its own and prints the service count and each service.
			ClientServices list = MetaConfigParser.xml2Object(Constants.CLIENT_PATH + "client.xml",
					ClientServices.class);
			System.err.println(list.getClientServices().size());
			for(ClientService ce: list.getClientServices()) {
				System.err.println(ce.toString());
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
}
