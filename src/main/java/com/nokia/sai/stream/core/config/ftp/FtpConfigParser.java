/*
 * Parses ftpConfig.xml with XStream into a map from ftp name to FtpConfig and runs convert on each
 * entry. getConfig caches the result read from Constants.CONFIG_PATH. getFtpGroupMaps and
 * getFtpGroupListMap cache per-name views of each config's groupMap and groups taken from that
 * cache. All three getters share one ReentrantLock, checking before and after locking.
 * reloadConfig parses afresh from a given root on each call and fills none of the caches, while
 * the static convert builds per-name group lists from configs as given.
 */
package com.nokia.sai.stream.core.config.ftp;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FtpConfigParser {
	private final static AppLogger logger = AppLoggerFactory.getLogger(FtpConfigParser.class);
	
	/**
	 * Once set, each cache keeps pointing at the same object. The two derived maps hold the
	 * groupMap and groups objects owned by the cached FtpConfig instances.
	 */
	private static volatile Map<String,FtpConfig> ftpConfigs;
	private static volatile Map<String,Map<String,FtpGroup>> ftpGroupMaps;
	private static volatile Map<String,List<FtpGroup>> ftpGroupListMap;
	
	/**
	 * Shared by the three cached getters. It must be reentrant because the two derived getters
	 * call getConfig while already holding it.
	 */
	private static final Lock lock = new ReentrantLock();
	
	public static Map<String, FtpConfig> reloadConfig(String rootPath) throws AppException{
		
		File file = new File(rootPath + "/config/commons/ftpConfig.xml");
		FileInputStream input = null;
		Map<String,FtpConfig> ftpConfigMap = null;
		try
		{
			XStream xstream = new XStream(new Dom4JDriver());
			input = new FileInputStream(file);
			// The aliases make ftps the root Map and each ftp element an entry keyed by an
			// ftpName. config, defaultConf, groups and group read as FtpConfig, FtpDefault, a List
			// and FtpGroup.
			xstream.alias("ftps", Map.class); 
			xstream.alias("ftpName", String.class);
			xstream.alias("ftp", Map.Entry.class);
			
			xstream.alias("config", FtpConfig.class);
			xstream.alias("defaultConf", FtpDefault.class); 
			xstream.alias("groups", List.class);
			xstream.alias("group", FtpGroup.class);
			
			ftpConfigMap = (Map<String,FtpConfig>)xstream.fromXML(input);
			
			// Every config is converted before the map is returned, so groupMap and the merged
			// groups are ready; a failing convert throws AppException and the map is not returned.
			for(FtpConfig config:ftpConfigMap.values()){
				config.convert();
			}
		}
		catch (FileNotFoundException e)
		{
			throw new AppException("Translate ftpConfig.xml config file error :" + file,e);
		}
		finally{
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
		logger.info("Read config ftpConfig.xml file success : "+file);
		return ftpConfigMap;
	}
	
	public static Map<String,FtpConfig> getConfig() throws AppException
	{
		if(ftpConfigs != null){
			return ftpConfigs; 
		}
		lock.lock();
		// Rechecks after locking. This early exit releases the lock itself because the try/finally
		// has not been entered yet.
		if(ftpConfigs!=null){
			lock.unlock();
			return ftpConfigs;
		}
		File file = new File(Constants.CONFIG_PATH +"commons/ftpConfig.xml");
		FileInputStream input = null;
		try
		{
			XStream xstream = new XStream(new Dom4JDriver());
			input = new FileInputStream(file);
			
			xstream.alias("ftps", Map.class); 
			xstream.alias("ftpName", String.class);
			xstream.alias("ftp", Map.Entry.class);
			
			xstream.alias("config", FtpConfig.class);
			xstream.alias("defaultConf", FtpDefault.class); 
			xstream.alias("groups", List.class);
			xstream.alias("group", FtpGroup.class);
			
			Map<String,FtpConfig> loaded = (Map<String,FtpConfig>)xstream.fromXML(input);
			
			// Converts inside a local map and only then publishes it to the volatile field, so no
			// other thread can see configs whose groupMap is still null.
			for(FtpConfig config:loaded.values()){
				config.convert();
			}
			ftpConfigs = loaded;
		}
		catch (FileNotFoundException e)
		{
			throw new AppException("Translate ftpConfig.xml config file error :" + file,e);
		}
		finally{
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			lock.unlock();
		}
		logger.info("Read config ftpConfig.xml file success : "+file);
		return ftpConfigs;
	}
	
	public static Map<String,Map<String,FtpGroup>> getFtpGroupMaps() throws AppException{
		
		if(ftpGroupMaps != null)
			return ftpGroupMaps;
		
		lock.lock();
		if(ftpGroupMaps!=null){
			lock.unlock();
			return ftpGroupMaps;
		}
		
		try {
			Map<String,Map<String,FtpGroup>> groupMaps = new HashMap<String,Map<String,FtpGroup>>();
			// Calling getConfig while holding the lock works because the lock is reentrant. It
			// returns the cached map, so once loaded this assignment leaves ftpConfigs pointing at
			// the same object.
			ftpConfigs = FtpConfigParser.getConfig();
			for(String key:ftpConfigs.keySet()){
				FtpConfig ftpConfig = ftpConfigs.get(key);
				Map<String,FtpGroup> map = ftpConfig.getGroupMap();
				// Stores the config's own groupMap, so later changes to that map show through this
				// view as well.
				groupMaps.put(key, map);
			}
			ftpGroupMaps = groupMaps;
			
			return ftpGroupMaps;
		} catch (Exception e) {
			throw new AppException("FtpConfigParser getFtpGroupMap error,",e);
		}finally{
			lock.unlock();
		}
	}
	
	public static Map<String,List<FtpGroup>> getFtpGroupListMap() throws AppException{
		
		if(ftpGroupListMap != null)
			return ftpGroupListMap;
		
		lock.lock();
		if(ftpGroupListMap!=null){
			lock.unlock();
			return ftpGroupListMap;
		}
		
		try {
			Map<String,List<FtpGroup>> groupListMap = new HashMap<String,List<FtpGroup>>();
			ftpConfigs = FtpConfigParser.getConfig();
			for(String key:ftpConfigs.keySet()){
				FtpConfig ftpConfig = ftpConfigs.get(key);
				// Stores the merged groups list that convert left on the config, shared with that
				// config.
				List<FtpGroup> list = ftpConfig.getGroups();
				groupListMap.put(key, list);
			}
			ftpGroupListMap = groupListMap;
			
			return ftpGroupListMap;
		} catch (Exception e) {
			throw new AppException("FtpConfigParser getFtpGroupMap error,",e);
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Works on the given configs without calling their convert. A name with a default block and no
	 * groups maps to a one-element list holding the FtpDefault itself, which fits because it
	 * extends FtpGroup. A name with groups maps to that list, and a name with neither is left out.
	 */
	public static Map<String,List<FtpGroup>> convert(Map<String,FtpConfig> map) throws Exception
	{
		Map<String,List<FtpGroup>> GroupMap = new HashMap<String,List<FtpGroup>>();
		List<FtpGroup> GroupList = null;
		try {
			List<String> list = null;
			for (String key : map.keySet())
			{
				GroupList = new ArrayList<FtpGroup>();
				FtpConfig ftp = map.get(key);
				if(ftp.getDefaultConf()!=null&&ftp.getGroups()==null){
					if(ftp.getDefaultConf().getIpList()!=null)
					{
						list = new ArrayList<String>();
						String[] ips = ftp.getDefaultConf().getIpList().split(",");
						for(int i=0;i<ips.length;i++){
							list.add(ips[i]);
						}
					}
					if(ftp.getGroups()==null){
						
						GroupMap.put(key, GroupList);
						GroupList.add(ftp.getDefaultConf());
						
					}
				}
				else if(ftp.getGroups()!=null){
					GroupMap.put(key, ftp.getGroups());
				}
			}
			return GroupMap;
		} catch (Exception e) {
			// Runtime failures, such as a null FtpConfig value, come back as a checked Exception
			// that keeps the cause.
			throw new Exception("ftp config convert error,",e);
		}
	}
	
	/**
	 * Prints every group of every ftp name to standard error, loading through the cached getters.
	 */
	public static void main(String[] args) throws Exception
	{
		Map<String,Map<String,FtpGroup>> gmaps = new HashMap<String,Map<String,FtpGroup>>();
		gmaps = getFtpGroupMaps();
		for(String key:gmaps.keySet()){
			Map<String,FtpGroup> gmap = gmaps.get(key);
			for(FtpGroup g:gmap.values()){
				System.err.println(key+"-"+g.toString());
			}
		}
		
	}
	
}
