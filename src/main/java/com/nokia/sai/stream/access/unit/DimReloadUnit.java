/*
 * Reloads and loads dimension-table data sources into memory. doMessage reacts to config-reload
 * messages by setting flags and name lists, and the periodic trigger acts on those flags and on an
 * hours-based timer. setParams fills the set of sources marked for local loading, and init turns
 * the configured period into milliseconds. Reloads cover sources outside that local set unless a
 * message names them; loads cover the local set unless a message names them.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.service.DimloadHandle;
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
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 维表重新加载Unit
 */
public class DimReloadUnit extends ItemUnit implements MessageHandler,Trigger {

	private static final long serialVersionUID = -528370879697873095L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(DimReloadUnit.class);
	
	/**
	 * Static, so every instance runs its loads and reloads, and its updates to the temporary map,
	 * through this same lock.
	 */
	private final static Lock lock = new ReentrantLock();
	
	/**
	 * Stays -1 when the period key is absent or cannot be parsed; any value not above zero turns
	 * off timed reloads in trigger and updateTime.
	 */
	private Long dimUpdatePeriod = -1L;//毫秒
	private long odmStartTime = TimerUtil.currentTimeMillis;
	private boolean odmReloadFlag = false;
	private DimloadHandle dimloadHandle;
	
	//重新加载数据源
	private String[] odmCodes = null;
	
	//本地加载数据源map
	private Map<String,Boolean> odmLoadByLocalMap = new HashMap<String,Boolean>();
	//本地加载维表数据源等待map
	private Map<String,Boolean> odmLoadByLocalTmpMap = new HashMap<String,Boolean>();
	//本地加载维表数据源标识
	private boolean odmLoadFlag = false;
	
	@Override
	public void setParams(List<ParamDefConfig> params) {
		try {
			if (params == null) {
				logger.info("DimReloadUnit Params odm.load.local.names is null!");
				return ;
			}
			
			for (ParamDefConfig param : params) {
				if ("odm.load.local.names".equals(param.getParamName())) {
					String domstr = param.getParamValue();
					// The value is a comma-separated list, and each name becomes a key mapped to
					// true; later code checks only whether a key is present. With null params the
					// map stays empty, so loadOdm's default branch selects nothing.
					String[] odmLoadByLocalNames = StringUtil.split(domstr, ",");
					for (String o : odmLoadByLocalNames) {
						odmLoadByLocalMap.put(o, true);
					}
				}
			}
		} catch (Exception e) {
			logger.error("DimReloadUnit setParams error:",e);
		}
	}
	
	@Override
	public void init() throws AppException {
		logger.info("DimReloadUnit.init()");
		try {
			if(GlobalConfig.getConfigByKey("access.dimension.reloadPeriodHours")!=null){
				// Converts hours to milliseconds: a value of 2 gives 2*60*60*1000 = 7,200,000.
				dimUpdatePeriod=Long.parseLong(GlobalConfig.getConfigByKey("access.dimension.reloadPeriodHours"))*60*60*1000;
			}
		} catch (Exception e) {
			logger.error("DimReloadUnit.init() get GlobalConfig->access.dimension.reloadPeriodHours err",e);
		}
	}
	
	@Override
	public void prepare() throws AppException {
		logger.info("DimReloadUnit.prepare()");
		dimloadHandle=new DimloadHandle();
		updateTime();
		
	}

	@Override
	public Object execute(Object data) {
		logger.info("DimReloadUnit.execute()");
		return null;
	}
	
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// Example: with a period of 3,600,000 and 3,600,500 ms elapsed, the flag is set and the
		// period restarts from now. Both flags are checked again under the lock inside the methods
		// called below.
		if(dimUpdatePeriod > 0 && (TimerUtil.currentTimeMillis - odmStartTime) >= dimUpdatePeriod){
			odmReloadFlag = true;
			odmStartTime = TimerUtil.currentTimeMillis;
		}
		
		if(odmReloadFlag){
			reloadOdm();
		}

		if (odmLoadFlag) {
			loadOdm();
		}
	}
	
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		
		// "reload:odm,a,b" splits into ["reload:odm","a","b"], so the prefix token stays in
		// odmCodes. A bare "reload:odm" gives length 1, and reloadOdm then takes its default
		// branch.
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) && message.getMessage().startsWith("reload:odm")){
			logger.info("DimReloadUnit reload-odm ..."+message.getMessage());
			odmCodes = StringUtil.split(message.getMessage(), ",");
			odmReloadFlag = true;
		}
		
		// The map is refilled under the lock, so loadOdm never sees a half-filled set; repeated
		// names collapse into one key.
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) && message.getMessage().startsWith("load:odm")){
			logger.info("DimReloadUnit load-odm ..."+message.getMessage());
			String[] loadOdms = StringUtil.split(message.getMessage(), ",");
			lock.lock();
			try {
				odmLoadByLocalTmpMap.clear();
				for (String o : loadOdms) {
					odmLoadByLocalTmpMap.put(o, true);
				}
				
				odmLoadFlag = true;
			} finally {
				lock.unlock();
			}
		}
	}
	
	public void loadOdm() throws AppException {
		lock.lock();
		try {
			if (odmLoadFlag) {
				odmLoadFlag = false;
				List<DatasourceOdmEntity> odmEntityList = new ArrayList<DatasourceOdmEntity>();

				// A size above 1 means names followed the "load:odm" prefix. Otherwise every
				// configured source listed in odmLoadByLocalMap is loaded.
				if (odmLoadByLocalTmpMap.size() > 1) {
					for (String code : odmLoadByLocalTmpMap.keySet()) {
						for (DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList) {
							if (code.equals(odmEntity.getOdmName())) {
								odmEntityList.add(odmEntity);
								logger.info("DimReloadUnit load odm:" + code);
							}
						}
					}
				} else {
					if (StaticGlobalControl.odmEntityList.size() != 0) {
						for (DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList) {
							if (odmLoadByLocalMap.containsKey(odmEntity.getOdmName())) {
								odmEntityList.add(odmEntity);
								logger.info("DimReloadUnit load odm:" + odmEntity.getOdmName());
							}
						}
					}
				}
				if (odmEntityList.size() > 0) {
					dimloadHandle.dimLoadFile2Mem(dimloadHandle.dimLoadDB2File(odmEntityList));
				}

				odmLoadByLocalTmpMap.clear();
			}
		} catch (Exception e) {
			odmLoadByLocalTmpMap.clear();
			// The flag was already cleared above, so a failed load is not retried until another
			// load message arrives.
			throw new AppException("",e);
		}finally{
			lock.unlock();
		}
	}
	
	public void reloadOdm() throws AppException{
		lock.lock();
		try {
			if (odmReloadFlag) {
				odmReloadFlag = false;
				List<DatasourceOdmEntity> odmEntityList = new ArrayList<DatasourceOdmEntity>();
				// A length above 1 means codes followed the prefix. Otherwise every source not
				// reserved for local loading is reloaded.
				if(odmCodes != null && odmCodes.length >1){
					for(String code:odmCodes){
						for (DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList) {
							if(code.equals(odmEntity.getOdmName())){
								odmEntityList.add(odmEntity);
								logger.info("DimReloadUnit reload odm:" + code);
							}
						}
					}
				}else {
					if (StaticGlobalControl.odmEntityList.size() != 0) {
						for (DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList) {
							if (!odmLoadByLocalMap.containsKey(odmEntity.getOdmName())) {
								odmEntityList.add(odmEntity);
								logger.info("DimReloadUnit reload odm:" + odmEntity.getOdmName());
							}
						}
					}
				}

				// Reads the chosen sources from the database into files and then from those files
				// into memory. It then drops the named codes, so the next timed reload uses the
				// default set.
				dimloadHandle.dimReLoadFile2Mem(dimloadHandle.dimReLoadDB2File(odmEntityList));
				odmCodes = null;

			}
		} catch (Exception e) {
			if(odmCodes != null){
				odmCodes = null;
			}
			throw new AppException("",e);
		}finally{
			lock.unlock();
		}
	}
	
	public void updateTime(){
		try {
			if(dimUpdatePeriod>0){
				// Example: with a period of 86,400,000 and 50 hours elapsed, x = 2, which moves
				// the start forward 48 hours; the next timed reload then falls 72 hours after the
				// original start. When x is 0 the start does not change.
				int x=(int)((System.currentTimeMillis() - odmStartTime) / dimUpdatePeriod);
				if(x>0)
				odmStartTime = odmStartTime + x * dimUpdatePeriod;
				logger.info("DimReloadUnit update reloadtime to " + new Date(odmStartTime).toString());
			}
		} catch (Exception e) {
			logger.error("DimReloadUnit update reloadtime  error" ,e);
		}
	}

}
