/*
 * Sends each scanned FTP file entity to a CustomEmitDirectHandler chosen by the entity's FTP input
 * service name and directory id. init builds one handler per configured directory from that
 * directory's comma-separated shuffle task ids, and convert looks up the handler and returns its
 * result.
 */
package com.nokia.sai.stream.access.converter;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.config.ftp.FtpInputerParser;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.framework.grouping.util.CustomEmitDirectHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FtpScanShuffleConverter extends BaseConverter {
	private static final long serialVersionUID = 1L;

	//Map<ftpInputServiceName,Map<dirId,CustomEmitDirectHandler>>
	private Map<String,Map<String,CustomEmitDirectHandler>> handlerMap;
	
	/**
	 * Creating the map here means it exists before init fills it.
	 */
	public FtpScanShuffleConverter(){
		this.handlerMap=new HashMap<>();
	}
	
	@Override
	public void init() throws AppException {
		Map<String,FtpInputer> configMap=FtpInputerParser.getConfig();
		for(String key:configMap.keySet()){
			FtpInputer ftpInputer=configMap.get(key);
			List<DirCell> dirList=ftpInputer.getDirs();
			Map<String,CustomEmitDirectHandler> dirMap=new HashMap<String,CustomEmitDirectHandler>();
			for(DirCell dir:dirList){
				// Stays null when a directory has no shuffle task ids, and the handler is built
				// with null.
				int[] taskIds=null;
				String taskIdStr=dir.getShuffleTaskIds();
				if(taskIdStr!=null){
					String[] tmpTaskIds=taskIdStr.split(",");
					taskIds=new int[tmpTaskIds.length];
					for(int i = 0;i<tmpTaskIds.length;i++){
						// Parsed with no trimming, so a value like "1, 2" throws
						// NumberFormatException and aborts init.
						taskIds[i]=Integer.parseInt(tmpTaskIds[i]);
					}
				}
				dirMap.put(dir.getId(), new CustomEmitDirectHandler(taskIds));
			}
			handlerMap.put(key, dirMap);
		}
	}

	@Override
	public void prepare() throws AppException {
	
	}
	
	@Override
	public Object convert(Object data) {
		AccessFtpFileEntity entity=(AccessFtpFileEntity)data;
		String name=entity.getFtpServiceName();
		String dirId=entity.getId();
		// An unknown service name or directory id makes a get return null, so this line throws a
		// NullPointerException.
		CustomEmitDirectHandler handler=handlerMap.get(name).get(dirId);
		return handler.handle(data);
	}	
}
