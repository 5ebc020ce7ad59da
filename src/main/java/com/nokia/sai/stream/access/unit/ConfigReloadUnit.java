/*
 * Runs periodic and message-driven refreshes of dimension (ODM) data, data-source keys and the
 * active database. Timer checks in trigger and commands on the "stream.config.reload" topic in
 * doMessage only raise flags; trigger then acts on them in a fixed order: full ODM reload, local
 * ODM load, key reload, database-switch file check. ODM and key work is skipped while
 * StaticGlobalControl.DB_STATUS is negative, which the START database commands set. The ODM and
 * key steps and the map filled by "load:odm" are guarded by one static lock shared by every
 * instance. While an ODM step runs, StaticGlobalControl.odmLoadStatus is true, and each ODM step
 * increments odmDataVersion.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.service.DimloadHandle;
import com.nokia.sai.stream.access.service.LoadDataSourceKeyService;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.support.durid.DataSourceResource;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConfigReloadUnit extends ItemUnit implements MessageHandler, Trigger {
	
	private static final long serialVersionUID = -4877414849409373076L;
	
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(ConfigReloadUnit.class);
	
	/**
	 * Both periods stay at -1 unless init reads them from config in hours; a value of zero or less
	 * turns that timer off in trigger.
	 */
	private Long dimUpdatePeriod = -1L; //ms
	private Long keyUpdatePeriod = -1L; //ms
	/**
	 * Defaults to one minute; init replaces it with the config value times 10 seconds, so a value
	 * of 6 gives 60000 ms.
	 */
	private Long accessReloadDbMq = 1 * 60 * 1000L; //ms
	private String rootPath = null;
	/**
	 * Start of the current timer window for each job; trigger resets a value to the current time
	 * when its job fires.
	 */
	private long odmStartTime = TimerUtil.currentTimeMillis;
	private long keyStartTime = TimerUtil.currentTimeMillis;
	private long dbMqStartTime = TimerUtil.currentTimeMillis;
	
	/**
	 * Tokens of the last "reload:odm" message, with the command text itself as the first token;
	 * null means reloadOdm reloads every entity not marked local.
	 */
	private String[] odmCodes = null;
	private boolean odmReloadFlag = false;
	private boolean keyFlag = false;
	private boolean dbReloadFlag = false;
	private DimloadHandle dimloadHandle;
	
	/**
	 * ODM names from the "odm.load.local.names" parameter: the full reload skips them, and loadOdm
	 * loads them when no names came with the message.
	 */
	private Map<String,Boolean> odmLoadByLocalMap = new HashMap<String,Boolean>();
	/**
	 * Names from the last "load:odm" message, including the command token; rebuilt by doMessage
	 * and cleared by loadOdm, both under the lock.
	 */
	private Map<String, Boolean> odmLoadByLocalTmpMap = new HashMap<String, Boolean>();
	private boolean odmLoadFlag = false;
	
	//加锁
	private static final Lock lock = new ReentrantLock();
	@Override
	public void setParams(List<ParamDefConfig> params) {
		try{
			if(params==null) return ;
			for(ParamDefConfig param : params){
				// Only this parameter is read; each comma-separated name becomes a key in
				// odmLoadByLocalMap, and repeated names are stored once.
				if("odm.load.local.names".equals(param.getParamName())){
					String domstr = param.getParamValue();
					String[] odmLoadByLocalNames = StringUtil.split(domstr, ",");
					for(String odmName : odmLoadByLocalNames){
						odmLoadByLocalMap.put(odmName, true);
					}
				}
			}
		}catch(Exception e){
			logger.error("ConfigReloadUnit setParams error:",e);
		}
	}

	@Override
	public void init() throws AppException {
		logger.info("ConfigReloadUnit.init()");
		try{
			// Hours become milliseconds: 24 gives 24*60*60*1000 = 86,400,000. A value that fails
			// to parse leaves this field and the ones after it at their defaults.
			if(GlobalConfig.getConfigByKey("access.dimension.reloadPeriodHours")!=null)	dimUpdatePeriod = Long.parseLong(GlobalConfig.getConfigByKey("access.dimension.reloadPeriodHours"))*60*60*1000;
			if(GlobalConfig.getConfigByKey("access.key.reloadPeriodHours")!=null) 		keyUpdatePeriod = Long.parseLong(GlobalConfig.getConfigByKey("access.key.reloadPeriodHours"))*60*60*1000;
			if(GlobalConfig.getConfigByKey("conf.rootPath")!=null)				rootPath = GlobalConfig.getConfigByKey("conf.rootPath");
			if(GlobalConfig.getConfigByKey("access.reload.db.mq")!=null) accessReloadDbMq = Long.parseLong(GlobalConfig.getConfigByKey("access.reload.db.mq"))*10*1000L;
					
		}catch(Exception e){
			logger.error("ConfigReloadUnit.init() get GlobalConfig->access.dimension.reloadPeriodHours or access.key.reloadPeriodHours err", e);
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("ConfigReloadUnit.prepare()!");
		dimloadHandle = new DimloadHandle();
		// updateTime needs dimUpdatePeriod from init, so init must run before prepare.
		updateTime();
	}
	

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// Timer-driven ODM and key reloads start only while DB_STATUS is zero or more, so none is
		// started between a START and an END database command.
		if(dimUpdatePeriod>0 && (TimerUtil.currentTimeMillis-odmStartTime)>=dimUpdatePeriod
				&& StaticGlobalControl.DB_STATUS >= 0){
			
			odmReloadFlag = true;
			odmStartTime = TimerUtil.currentTimeMillis;
		}
		
		if(keyUpdatePeriod>0 && (TimerUtil.currentTimeMillis - keyStartTime)>=keyUpdatePeriod
				&& StaticGlobalControl.DB_STATUS >= 0){
			
			keyFlag = true;
			keyStartTime = TimerUtil.currentTimeMillis;
		}
		
		// The database-file check has no DB_STATUS condition, since it is what reads the END
		// command that raises DB_STATUS again.
		if((TimerUtil.currentTimeMillis - dbMqStartTime) >= accessReloadDbMq) {
			dbReloadFlag = true;
			dbMqStartTime = TimerUtil.currentTimeMillis;
		}
		
		// Flags may also have been raised by doMessage, so work asked for by a message runs on the
		// next trigger call, in this order.
		if(odmReloadFlag){
			reloadOdm();
		}
		
		if(odmLoadFlag) {
			loadOdm();
		}
		
		if(keyFlag){
			reloadKey();
		}
		
		if(dbReloadFlag) {
			// Cleared before the call, so a failing check waits for the next window instead of
			// retrying on every trigger.
			dbReloadFlag = false;
			reloadDbMq();
		}
		
	}
	
	private void reloadDbMq() {
		lock.lock();
		String path = rootPath + "/mq.txt";
		File file = new File(path);
		// With no command file there is nothing to do; the lock is released before returning.
		if (!file.exists()) {
			lock.unlock();
			return;
		}
		
		BufferedReader br = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			// Only the first line is read. An empty file gives null, and a switch on a null String
			// throws, which the catch below logs.
			String text = br.readLine();
			logger.info("reloadDb =" + text);
			reloadDbMq(text);
		} catch (Exception e) {
			logger.error("ConfigReloadUnit.reloadDbMq is error,", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					logger.error("ConfigReloadUnit.reloadDbMq close error,", ioe);
				}
			}
			lock.unlock();
		}
		
		// The file is deleted after the lock is released, even when reading or applying it failed,
		// so each file is acted on at most once.
		file.delete();
	}
	
	public void reloadKey() throws AppException{
		lock.lock();
		try{
			// The flag is checked again under the lock, so a call made when no reload is pending
			// does nothing but run the finally block.
			if(keyFlag){
				keyFlag = false;
				LoadDataSourceKeyService loadDataSourceKeyService = new LoadDataSourceKeyService();
				loadDataSourceKeyService.loadMetaDataSourceKey();
			}
		}catch(Exception e){
			throw new AppException("",e);
		} finally {
			lock.unlock();
		}
	}
	
	public void reloadOdm() throws AppException{
		lock.lock();
		try{
			if(odmReloadFlag){
				StaticGlobalControl.odmLoadStatus = true;
				odmReloadFlag = false;
				List<DatasourceOdmEntity> odmEntityList = new ArrayList<DatasourceOdmEntity>();
				// More than one token means names were listed; each token that equals an entity's
				// ODM name adds that entity, including the leading command token and repeated
				// names.
				if(odmCodes!=null && odmCodes.length>1){
					for(String code : odmCodes){
						for(DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList){
							if(code.equals(odmEntity.getOdmName())){
								odmEntityList.add(odmEntity);
								logger.info("ConfigReloadUnit reload odm:"+code);
							}
						}
					}
				}else{
					// No names given (a timer run or a bare "reload:odm"): every known entity is
					// reloaded except the ones marked local.
					if(StaticGlobalControl.odmEntityList.size()!=0){
						for(DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList){
							if(!odmLoadByLocalMap.containsKey(odmEntity.getOdmName())){
								odmEntityList.add(odmEntity);
								logger.info("ConfigReloadUnit reload odm:"+odmEntity.getOdmName());
							}
						}
					}
				}
				// The entities are first copied from the database to files, then the files are
				// loaded into memory.
				dimloadHandle.dimReLoadFile2Mem(dimloadHandle.dimReLoadDB2File(odmEntityList));
				odmCodes = null;
			}
		}catch(Exception e){
			if(odmCodes!=null) odmCodes = null;
			throw new AppException("",e);
		} finally {
			// Runs on every call, even when no reload was pending or it failed, so odmDataVersion
			// goes up each time.
			StaticGlobalControl.odmLoadStatus = false;
			StaticGlobalControl.odmDataVersion++;
			lock.unlock();
		}
	}
	
	public void loadOdm() throws AppException {
		lock.lock();
		try {
			if (odmLoadFlag) {
				StaticGlobalControl.odmLoadStatus = true;
				odmLoadFlag = false;
				List<DatasourceOdmEntity> odmEntityList = new ArrayList<DatasourceOdmEntity>();
				// Same rule as reloadOdm: more than one key means ODM names followed "load:odm";
				// otherwise the names marked local are loaded.
				if(odmLoadByLocalTmpMap.size()>1) {
					for(String code : odmLoadByLocalTmpMap.keySet()) {
						for(DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList){
							if(code.equals(odmEntity.getOdmName())){
								odmEntityList.add(odmEntity);
								logger.info("ConfigReloadUnit load odm:"+code);
							}
						}
					}
				} else {
					if(StaticGlobalControl.odmEntityList.size()!=0){
						for(DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList){
							if(odmLoadByLocalMap.containsKey(odmEntity.getOdmName())){
								odmEntityList.add(odmEntity);
								logger.info("ConfigReloadUnit load odm:"+odmEntity.getOdmName());
							}
						}
					}
				}
				
				// Load entry points are called only when at least one entity matched.
				if (odmEntityList.size() > 0) {
					dimloadHandle.dimLoadFile2Mem(dimloadHandle.dimLoadDB2File(odmEntityList));
				}
				
				// Cleared so the next "load:odm" message starts from an empty set.
				odmLoadByLocalTmpMap.clear();
			}
		} catch (Exception e) {
			odmLoadByLocalTmpMap.clear();
			throw new AppException("", e);
		} finally {
			StaticGlobalControl.odmLoadStatus = false;
			StaticGlobalControl.odmDataVersion++;
			lock.unlock();
		}
		
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// ODM and key commands only raise flags here; the reload itself runs in trigger. They are
		// ignored while DB_STATUS is negative.
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) 
				&& message.getMessage().startsWith("reload:odm")
				&& StaticGlobalControl.DB_STATUS >= 0){
			logger.info("ConfigReloadUnit reload-odm ..."+message.getMessage());
			odmCodes = StringUtil.split(message.getMessage(), ",");
			odmReloadFlag = true;
		}
		
		if ("stream.config.reload".equalsIgnoreCase(message.getTopicName()) && message.getMessage().startsWith("load:odm")
				&& StaticGlobalControl.DB_STATUS >= 0) {
			logger.info("ConfigReloadUnit load-odm ..." + message.getMessage());
			String[] loadOdms = StringUtil.split(message.getMessage(), ",");
			// The map is rebuilt under the lock so loadOdm never reads it while it is half filled.
			lock.lock();
			try {
				odmLoadByLocalTmpMap.clear();
				for (String odmName : loadOdms) {
					odmLoadByLocalTmpMap.put(odmName, true);
				}
				odmLoadFlag = true;
			} finally {
				lock.unlock();
			}
		}
		
		// Unlike the other commands, this one must match exactly, with nothing after it.
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) 
				&& message.getMessage().equals("reload:key")
				&& StaticGlobalControl.DB_STATUS >= 0){
			keyFlag = true;
		}
		
		// Database commands take effect at once on the calling thread and are not blocked by
		// DB_STATUS, so an END message can end a START state.
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) 
				&& message.getMessage().startsWith("reload:db")){
			String msg = message.getMessage();
			logger.info("reload msg="+msg);
			
			try {
				reloadDbMq(msg);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}
	
	private void reloadDbMq(String msg) {
		// START commands make DB_STATUS negative, which pauses ODM and key reloads; END commands
		// make it positive and call dbConverter with the matching side.
		switch(msg){
			case "reload:db:A-B:START":
				StaticGlobalControl.DB_STATUS = -1;
				break;
			case "reload:db:A-B:END":
				StaticGlobalControl.DB_STATUS = 1;
				DataSourceResource.dbConverter("1");
				break;
			case "reload:db:B-A:START":
				StaticGlobalControl.DB_STATUS = -2;
				break;
			case "reload:db:B-A:END":
				StaticGlobalControl.DB_STATUS = 2;
				DataSourceResource.dbConverter("2");
				break;
			default:
				logger.error("error msg code="+msg);
		}
	}

	@Override
	public Object execute(Object data) {
		return null;
	}
	
	public void updateTime(){
		try{
			if(dimUpdatePeriod>0){
				// Moves the window start forward by whole periods: with a 3 h period and 7 h
				// elapsed, x = 2, the start advances 6 h and the next reload falls 2 h later.
				int x = (int) ((System.currentTimeMillis()-odmStartTime)/dimUpdatePeriod);
				if(x>0){
					odmStartTime += x*dimUpdatePeriod;
				}
				logger.info("DimReloadUnit update reloadtime to "+new Date(odmStartTime).toString());	
			}
		}catch(Exception e){
			logger.error("DimReloadUnit update reloadtime  error",e);
		}
	}

}
