/*
 * Refreshes ODM entities from the database into files and then into memory, driven by reload and
 * load messages and by a Quartz job. init looks up the Quartz settings by job name, and prepare
 * registers OdmLoadJob on that cron schedule. doMessage only records what to do and sets flags,
 * and trigger does the work through reloadOdm and loadOdm. A static lock shared by every instance
 * serialises loadOdm, reloadOdm and the load branch of doMessage. Names listed in the
 * "odm.load.local.names" parameter are handled by the load path and left out of a full reload.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.service.DimloadHandle;
import com.nokia.sai.stream.access.service.OdmLoadJob;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.quartz.QuartzConfig;
import com.nokia.sai.stream.core.config.quartz.QuartzConfigParser;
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
import com.nokia.sai.stream.core.support.quartz.QuartzScheduler;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.SchedulerException;

public class OdmQuartzLoadUnit extends ItemUnit implements MessageHandler, Trigger {
	private static final long serialVersionUID = -4877414849409373076L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(OdmQuartzLoadUnit.class);

	/**
	 * Comma tokens of the last reload message, including its leading "reload:odm" token; null
	 * means no reload selection is pending.
	 */
	private String[] odmCodes=null;
	private boolean odmReloadFlag = false;
	
	private DimloadHandle dimloadHandle;
	/**
	 * Configured names that loadOdm handles by default and that a full reload skips.
	 */
	private Map<String,Boolean> odmLoadByLocalMap = new HashMap<String,Boolean>();
	/**
	 * Names from the latest load message; when it is empty, loadOdm falls back to
	 * odmLoadByLocalMap.
	 */
	private Map<String,Boolean> odmLoadByLocalTmpMap = new HashMap<String,Boolean>();
	private boolean odmLoadFlag = false;
	
	private QuartzConfig config = null;
	private static final Lock lock = new ReentrantLock();
	
	@Override
	public void setParams(List<ParamDefConfig> params) {
		try{
			if(params==null){
				return;
			}
			for(ParamDefConfig param : params){
				// Other parameters are ignored, and any error is only logged, so a bad value can
				// leave the map partly filled.
				if("odm.load.local.names".equals(param.getParamName())){
					String domstr = param.getParamValue();
					String[] odmLoadByLocalNames = StringUtil.split(domstr, ",");
					for(String o : odmLoadByLocalNames){
						odmLoadByLocalMap.put(o, true);
					}
				}
				
			}
		}catch (Exception e) {
			logger.error("OdmQuartzLoadUnit setParams error:",e);
		}
	}

	public void init() throws AppException {
		logger.info("OdmQuartzLoadUnit.init()");
		String odmQuartzJobName = null;
		try {
			if (GlobalConfig.getConfigByKey("access.quartz.job.name.odm") != null) {
				odmQuartzJobName = GlobalConfig.getConfigByKey("access.quartz.job.name.odm");
			}
			// A missing or empty job name leaves config null, which ends in the exception below;
			// the catch then wraps that exception again.
			if (odmQuartzJobName != null && !"".equals(odmQuartzJobName)) {
				Map<String, QuartzConfig> configMap = QuartzConfigParser.getConfig();
				config = configMap.get(odmQuartzJobName);
			}
			if (config == null) {
			    throw new AppException("OdmQuartzLoadUnit get odm quartz config error,please check global.properties's param [access.quartz.job.name.odm] .");
			}
		    logger.info("OdmQuartzLoadUnit init odm quartz config={}", config.toString());
		} catch (Exception e) {
			throw new AppException("OdmQuartzLoadUnit init error,", e);
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("OdmQuartzLoadUnit.prepare()!");
		dimloadHandle = new DimloadHandle();
		try {
			//add job
			QuartzScheduler.addSchedulerJob(config.getName(), config.getGroup(), "Tigger-odm", "TiggerGroup-odm", OdmLoadJob.class,
					config.getCronTime());
		} catch (SchedulerException e) {
			throw new AppException("OdmQuartzLoadUnit prepare error,", e);
		}
	}

	public void reloadOdm() throws AppException  {
		lock.lock();
		try{
			if(odmReloadFlag){
				odmReloadFlag=false;
		        List<DatasourceOdmEntity> odmEntityList = new ArrayList<DatasourceOdmEntity>();
				// More than one token means names follow the header; "reload:odm" alone selects
				// every entity not listed for local loading.
				if(odmCodes!=null && odmCodes.length>1){
					for(String code : odmCodes){
						for(DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList){
							if(code.equals(odmEntity.getOdmName())){
								odmEntityList.add(odmEntity);
								logger.info("OdmQuartzLoadUnit reload odm:"+code);
							}
						}
					}
					dimloadHandle.dimReLoadFile2Mem(dimloadHandle.dimReLoadDB2File(odmEntityList));
				}else{
					if(StaticGlobalControl.odmEntityList.size()!=0){
						for(DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList){
							if(!odmLoadByLocalMap.containsKey(odmEntity.getOdmName())){
								odmEntityList.add(odmEntity);
								logger.info("OdmQuartzLoadUnit reload odm:"+odmEntity.getOdmName());
							}
						}
					}
				}
				// Each entity goes from the database to a file first, and the files returned feed
				// the load into memory.
				dimloadHandle.dimReLoadFile2Mem(dimloadHandle.dimReLoadDB2File(odmEntityList));
				// Cleared after every run, on success here and on failure in the catch, so the
				// next reload message starts a fresh selection.
				odmCodes=null;
			}
		}catch (Exception e) {
			if(odmCodes!=null){
				odmCodes=null;
			}
			throw new AppException("",e);
		}finally {
			lock.unlock();
		}
	}

	public void loadOdm() throws AppException {
		lock.lock();
		try{
			if(odmLoadFlag){
				odmLoadFlag = false;
				List<DatasourceOdmEntity> odmEntityList = new ArrayList<DatasourceOdmEntity>();
				// Names from a load message take precedence; "load:odm" with no names falls back
				// to the configured local names.
				if (odmLoadByLocalTmpMap.size() > 0) {
					for (String code : odmLoadByLocalTmpMap.keySet()) {
						for (DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList) {
							if (code.equals(odmEntity.getOdmName())) {
								odmEntityList.add(odmEntity);
								logger.info("OdmQuartzLoadUnit load odm:" + code);
							}
						}
					}
				} else {
					if (StaticGlobalControl.odmEntityList.size() != 0) {
						for (DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList) {
							if (odmLoadByLocalMap.containsKey(odmEntity.getOdmName())) {
								odmEntityList.add(odmEntity);
								logger.info("OdmQuartzLoadUnit load odm:" + odmEntity.getOdmName());
							}
						}
					}
				}
				// Nothing is loaded when no entity matched a name.
				if (odmEntityList.size() > 0) {
					dimloadHandle.dimLoadFile2Mem(dimloadHandle.dimLoadDB2File(odmEntityList));
				}
				odmLoadByLocalTmpMap.clear();
			}
			
		}catch (Exception e) {
			// Pending names are discarded on failure too, and the flag is already cleared, so a
			// failed load is not retried until a new message arrives.
			odmLoadByLocalTmpMap.clear();
			throw new AppException("",e);
		}finally {
			lock.unlock();
		}
		
	}
	
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.config.reload".equalsIgnoreCase(message.getTopicName()) 
			&& message.getMessage().startsWith("reload:odm") 
			&& StaticGlobalControl.DB_STATUS >= 0) {
			logger.info("OdmQuartzLoadUnit reload-odm ..."+message.getMessage());
			// This branch writes odmCodes and the flag without taking the lock.
			odmCodes = StringUtil.split(message.getMessage(), ",");
			odmReloadFlag = true;
		}
		// "reload:odm" does not begin with "load:odm", so a message matches at most one of these
		// two branches.
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName())
				&& message.getMessage().startsWith("load:odm")
						&& StaticGlobalControl.DB_STATUS >= 0) {
			logger.info("OdmQuartzLoadUnit load-odm ..."+message.getMessage());
			String[] loadOdms = StringUtil.split(message.getMessage(), ",");
			lock.lock();
			try{
				odmLoadByLocalTmpMap.clear();
				// Index 0 is the "load:odm" header; for "load:odm,A,B" the pending names are A and
				// B.
				for(int i = 1; i < loadOdms.length; i++){
					odmLoadByLocalTmpMap.put(loadOdms[i], true);
				}
				odmLoadFlag = true;
			}finally {
				lock.unlock();
			}
		}
	}

	@Override
	public Object execute(Object data) {
		// Does no work; loading happens from trigger instead.
		return null;
	}

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// A reload runs before a load within the same tick, and each method clears its own flag
		// under the lock.
		if(odmReloadFlag){
			reloadOdm();
		}
		if(odmLoadFlag){
			loadOdm();
		}
	}

}
