/*
 * Loads inputer/hdfsInputer.xml under Constants.CONFIG_PATH once into a static map from inputer
 * name to HdfsInputer, with each scan directory becoming an HDFSDirCell. getConfig reads the
 * volatile field without locking, then checks it again under a ReentrantLock before parsing. As a
 * result, callers that race on the first call parse the file only once. A failed parse leaves the
 * field null, so the next call tries again.
 */
package com.nokia.sai.stream.core.config.hdfs;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HdfsInputerParser {

	private  static final AppLogger logger=AppLoggerFactory.getLogger(HdfsInputerParser.class);
	private static final Lock  lock =new ReentrantLock();	
	private static volatile Map<String,HdfsInputer> hdfsInputerMap=null;
	public static  Map<String,HdfsInputer> getConfig() throws  AppException  {
		if(null!=hdfsInputerMap) return hdfsInputerMap;
		lock.lock();
		try{
			// another thread may have loaded the config while we waited for the lock
			if(null!=hdfsInputerMap)
				return hdfsInputerMap;
			File file = new File(Constants.CONFIG_PATH + "inputer/hdfsInputer.xml");	
			FileInputStream input=null;
			XStream xstream = new XStream(new Dom4JDriver());

			input = new FileInputStream(file);
			xstream.alias("hdfsInputers", Map.class);
			xstream.alias("name", String.class);
			xstream.alias("hdfsInputer", Map.Entry.class);
			xstream.alias("config", HdfsInputer.class);
			xstream.alias("dirs", List.class);
			xstream.alias("dir", HDFSDirCell.class);
			try{
				hdfsInputerMap=(Map<String,HdfsInputer>) xstream.fromXML(input);
			}finally{
				// Closes the stream whether or not fromXML throws; if close fails after a
				// successful parse, the map is already stored, so this call throws AppException
				// but later calls return the map.
				input.close();
			}
		}catch(Exception e){
			throw new AppException("Translate config/inputer/hdfsInputer.xml  error,",e);
		}finally{
			lock.unlock();
		}
		
		// Reached only by the call that actually parsed the file, since both early returns skip
		// it.
		logger.info("load config/inputer/hdfsInputer.xml success ...");
		
		return hdfsInputerMap;
		
	}
	
	public  static void main(String[] args){
		
	    try {
			Map<String,HdfsInputer>  map=getConfig();
			Iterator<String> iter=map.keySet().iterator();
			while(iter.hasNext()){
				HdfsInputer  inputer= map.get(iter.next());
				System.err.println(inputer.toString());
				List<HDFSDirCell> list=inputer.getDirs();
				for(HDFSDirCell c:list) 
				    System.err.println(c.toString());
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		
	}
}
