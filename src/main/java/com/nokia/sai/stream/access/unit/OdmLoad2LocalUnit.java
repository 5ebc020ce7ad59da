/*
 * Fetches ODM CSV files from HDFS into a local directory when a load reply arrives over JMS, and
 * returns the local files it copied or kept. init builds the name-to-entity map, the local target
 * path and the JMS sender settings, and prepare then sends a request that names this host.
 * doMessage accepts a matching reply only while a request or reload is outstanding and parks it in
 * msgList. trigger hands that list to the unit node, and execute parses the reply and copies the
 * selected files. The flags are shared between these callbacks as plain fields with no locking.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.support.jms.JmsSenderServiceImpl;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OdmLoad2LocalUnit extends ItemUnit implements MessageHandler, Trigger {
	private static final long serialVersionUID = -3394649714367832129L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(OdmLoad2LocalUnit.class); 
	
	/**
	 * True until a load reply is accepted; while it is set, trigger logs a waiting warning about
	 * once a minute.
	 */
	private boolean loadFlag = true;
	/**
	 * Held in seconds, not milliseconds, because the warning interval in trigger is measured in
	 * seconds.
	 */
	private long startTime;
	private Map<String, HdfsConfig> hdfsConfigMap;
	private Map<String, DatasourceOdmEntity> odmMap;
	
	private static String HDFSPATH = "odm/";
	private static String CSV_TMP=".csv.tmp";
	private static String CSV=".csv";
	
	/**
	 * Reused buffer that holds at most the latest accepted reply, since it is cleared before each
	 * add.
	 */
	private List<MessageEntity> msgList = new ArrayList<MessageEntity>();
	private boolean msgFlag = false;
	private String odmPath;
	
	private MqThemeEntity jmsSenderConfig;
	/**
	 * Gates load replies: doMessage ignores a plain reply unless a request was sent or a reload
	 * was announced since the last accepted reply.
	 */
	private boolean requestFlag = false;
	private JmsSenderService service;

	public void init() throws AppException {
		startTime = TimerUtil.currentTimeMillis/1000;
		logger.info("OdmLoad2LocalUnit init()!");
		hdfsConfigMap = HdfsConfigParser.getInstance().getConfig();
		MetaService metaService= MetaDataResource.getMetaService();
		List<DatasourceOdmEntity> datasourceOdmEntityList = metaService.getDatasourceOdmEntity();
		// With no entities the method returns before the local path and the JMS sender settings
		// are set.
		if (datasourceOdmEntityList == null || datasourceOdmEntityList.size() == 0) {
			logger.info("OdmLoad2LocalUnit getDatasourceOdmEntity is null,no odm data need to load!");
			return;
		} else {
			odmMap = new HashMap<String,DatasourceOdmEntity>();
			for (DatasourceOdmEntity odm : datasourceOdmEntityList) {
				odmMap.put(odm.getOdmName(), odm);
			}
		}
		
		try {
			if (GlobalConfig.getConfigByKey("access.odm.local.path") != null) {
				odmPath = GlobalConfig.getConfigByKey("access.odm.local.path");
			}
		} catch (Exception e) {
			logger.error("OdmLoad2LocalUnit access.odm.local.path error,",e);
		}

		// An unset or empty path falls back to the relative "odm/" directory; a configured path
		// gets a trailing slash so file names can be appended directly.
		if (odmPath == null || "".equals(odmPath)) {
			odmPath = HDFSPATH;
		} else {
			odmPath = odmPath + "/";
		}

		// Only a consumer entry whose service name is "odm.config.load" is used, and the first one
		// found wins.
		JmsConfig jmsConfig = new JmsConfigParser().getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");
		if (jmsConfig != null) {
			for (MqThemeEntity mqEntity : jmsConfig.getConsumerList()) {
				if ("odm.config.load".equals(mqEntity.getServiceName())) {
					jmsSenderConfig = mqEntity;
					break;
				}
			}
		}
		if (jmsSenderConfig == null) {
			throw new AppException(
					"OdmLoad2HdfsInputer init get jmsSenderConfig null,jmsService=odm.config.load");
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("OdmLoad2LocalUnit prepare()!");
		requestOdmInfo();
	}
	
	private void requestOdmInfo() throws AppException {
		String msg = "odm.request,ip="+StaticGlobalControl.IP_STR;
		try {
			// The sender is built lazily and dropped on any send failure, so the next call
			// rebuilds it instead of reusing the failed one.
			if(service==null){
				service = new JmsSenderServiceImpl(jmsSenderConfig);
			}
			service.sendMessage(msg);
		} catch (Exception e) {
			service = null;
			throw new AppException("OdmLoad2LocalUnit requestOdmInfo error,", e);
		}
		// Set only after a successful send, so a failed request does not by itself open the gate
		// for replies.
		requestFlag = true;
		logger.info("OdmLoad2LocalUnit sendMessage msg={}",msg);
	}

	public void trigger(UnitNode unitNode) throws AppException {	
		// Elapsed seconds since the last warning; resetting startTime makes the warning repeat at
		// most once per 60 seconds.
		if(loadFlag && (TimerUtil.currentTimeMillis/1000-startTime)>60){
			startTime = TimerUtil.currentTimeMillis/1000;
			logger.warn("OdmLoad2LocalUnit waiting for odm file load to hdfs...");
		}
		// The flag is cleared before execution so that one accepted reply is processed only once.
		if(msgFlag){
			msgFlag = false;
			unitNode.execute(msgList);
		}

	}
	
	public void doMessage(MessageEntity message) throws AppException {
		// A reload notice only re-arms the flags; the file names and HDFS service arrive with a
		// later "odm.config.load" reply.
		if ("stream.config.reload".equalsIgnoreCase(message.getTopicName())
				&& message.getMessage().startsWith("odm.reload:hdfs") 
				&& StaticGlobalControl.DB_STATUS >= 0) {
			loadFlag=true;
			requestFlag = true;
			logger.info("OdmLoad2LocalUnit get msg from stream.config.reload,msg="+ message.getMessage());
		}
		if ("odm.config.load".equalsIgnoreCase(message.getTopicName()) 
				&& message.getMessage().startsWith("odm.config.load")
				&& StaticGlobalControl.DB_STATUS >= 0) {
			// A reply starting with "odm.config.load.reload" opens the gate on its own, so it is
			// accepted even with no outstanding request.
			if(message.getMessage().startsWith("odm.config.load.reload")){
				requestFlag = true;
			}
			if(!requestFlag){
				return;
			}
			// Consumes the gate, so a second reply for the same request is ignored.
			requestFlag = false;
			loadFlag=false;
			logger.info("OdmLoad2LocalUnit get msg from odm.config.load,msg="+ message.getMessage());
			msgFlag = true;
			msgList.clear();
			msgList.add(message);
		}
	}
	
	
	public List<File> doexcute(MessageEntity message) {
		List<File> list = new ArrayList<File>();
		try{
			 // The first comma token is a colon-separated header and the rest are ODM names; for
			 // "odm.config.load:hdfs1:true,A,B" the HDFS service is hdfs1, reload is true, and
			 // only A and B are kept if they are known names.
			 String[] odmnames = StringUtil.split(message.getMessage(), ",");
			 Map<String, DatasourceOdmEntity> odmsMap = new HashMap<String, DatasourceOdmEntity>();
			 // Names not in odmMap are dropped silently, and a message with no names after the
			 // header selects every known ODM.
			 if(odmnames.length>1){
			 for(int i=1;i<odmnames.length;i++){
				 for(String name : odmMap.keySet()){
					 if(odmnames[i].equals(name)){
						 odmsMap.put(name, odmMap.get(name));
					 }
				 }
			 }
			
			 }else{
				 odmsMap =odmMap;
			 }
			 String[] headers = StringUtil.split(odmnames[0], ":");
			 String hdfsService = headers[1];
			 // Boolean.valueOf gives true only for "true" in any case, so any other text means
			 // existing local files are kept.
			 boolean isReload = Boolean.valueOf(headers[2]);
			 list = loadHdfs2Local(odmsMap,hdfsService,isReload);
		}catch (Exception e) {
			logger.error("OdmLoad2LocalUnit reload odm error,",e);
		}
		return list;
	}

	@Override
	public Object execute(Object data) {
		// data must be a MessageEntity; anything else fails the cast.
		return doexcute((MessageEntity)data);
	}
	
	private List<File> loadHdfs2Local(Map<String, DatasourceOdmEntity> odmsMap,String hdfsService,boolean isReload) throws AppException{
		List<File> list = new ArrayList<File>();
		try{
			HdfsConfig hdfsConfig = hdfsConfigMap.get(hdfsService);
			if(hdfsConfig==null){
				logger.error("OdmLoad2LocalUnit get hdfsConfig fail,hdfsService="+hdfsService);
				return list;
			}
			HdfsOperator hdfsOperator =new HdfsOperator(hdfsConfig);
			// Files are always listed from the fixed "odm/" directory on HDFS, whatever local path
			// is configured.
			List<String> files= hdfsOperator.listFile(HDFSPATH);
			List<String> hdfsFiles = new ArrayList<String>();
			for(String f : files){
				// Only the base name is compared, and it must equal the entity's oid plus ".csv";
				// matching is by oid even though the selection map is keyed by ODM name.
				f=f.substring(f.lastIndexOf("/")+1);
				for(DatasourceOdmEntity odm: odmsMap.values()){
					if((odm.getOid()+CSV).equals(f)){
						hdfsFiles.add(f);
					}
				}
			}
			
			File dir = new File(odmPath);
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			for(String hf : hdfsFiles){
				String hdfsFile = HDFSPATH+hf;
				String filename = odmPath+hf;
				try {
					File file = new File(filename);
					// With reload, an existing local file is moved to its name plus ".csv.tmp"
					// (A.csv becomes A.csv.csv.tmp), replaced from HDFS, and the moved copy is
					// then deleted. If the download throws, the moved copy stays and the file is
					// left out of the result.
					if(isReload){
						if(file.exists()){
							String tmpFile = filename+CSV_TMP;
							boolean isRename = file.renameTo(new File(tmpFile));//rename old file
							if(isRename){
								logger.info("OdmLoad2LocalUnit rename  local file success,file="+tmpFile);
							}else{
								logger.error("OdmLoad2LocalUnit rename  local file fail,file="+filename);
							}
							hdfsOperator.download(hdfsFile, filename);
							logger.info("OdmLoad2LocalUnit get hdfs file to local success,file="+filename);
							boolean isDelete = new File(tmpFile).delete();//delete tmp file
							if(isDelete){
								logger.info("OdmLoad2LocalUnit delete  local file success,file="+tmpFile);
							}else{
								logger.error("OdmLoad2LocalUnit delete  local file fail,file="+tmpFile);
							}
						}else{
							hdfsOperator.download(hdfsFile, filename);
							logger.info("OdmLoad2LocalUnit get hdfs file to local success,file="+filename);
						}
					}else{
						// Without reload, an existing local file is returned as is and HDFS is not
						// read for it.
						if(!file.exists()){
							hdfsOperator.download(hdfsFile, filename);
							logger.info("OdmLoad2LocalUnit get hdfs file to local success,file="+filename);
						}else{
							list.add(file);
							continue;//if filename exists,not load from hdfs
						}
					}
					list.add(file);
				}catch(Exception e){
					logger.error("OdmLoad2LocalUnit load hdfs file to local fail,file="+filename);
				}
			}
		}catch (Exception e) {
			logger.error("OdmLoad2LocalUnit loadHdfs2Local error,",e);
		}
		return list;
	}
	
}
