/*
 * Replays files that earlier processing failed to deliver; each item is an ErrorFileEntity naming
 * a service, a dispatch and a file path. execute looks up the dispatch settings built in init,
 * re-reads the file through FileReadService into the grouping, deletes the file and moves the redo
 * record to history. When StaticGlobalControl.DB_STATUS is negative, the SQL for that move is
 * queued in sqlList instead. A later execute runs the queue once the status is zero or above.
 * doMessage switches msgType, and only the start state processes items. setGrouping must run
 * before prepare, because prepare hands the grouping to the service.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.ErrorFileEntity;
import com.nokia.sai.stream.access.service.FileReadService;
import com.nokia.sai.stream.access.service.RedoTaskDBOperator;
import com.nokia.sai.stream.access.util.ReportTime2DateUtil;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 重发文件读取类
 *
 */
public class RedoFileReadUnit extends ItemUnit implements 
		GroupingHandle, MessageHandler {

	private static final long serialVersionUID = 7513378000244266632L;
	private final static AppLogger logger = AppLoggerFactory
			.getLogger(RedoFileReadUnit.class);

	private IGrouping grouping = null;
	/**
	 * 0 is start, 1 is pause and 2 is stop, as set by doMessage; volatile so that a change made
	 * there is seen by execute.
	 */
	protected volatile int msgType = 0;
	private FileReadService fileReadService;
	/**
	 * The key is serviceName + dispatchName joined with no separator, e.g. "svc" + "d1" gives
	 * "svcd1"; filled once in init.
	 */
	private HashMap<String, DispatchEntity> dispatchConfig = new HashMap<String, DispatchEntity>();
	private RedoTaskDBOperator dBOperator = null;
	/**
	 * Holds SQL built while the database was down, in the order it must run; created in prepare.
	 */
	private List<String> sqlList = null;
	
	/**
	 * Taken from the statistics.info.log setting; when false, statCollector stays null and logStat
	 * is never reached.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;

	@Override
	public void init() throws AppException {
		logger.info("RedoFileReadUnit.init()");
		try {

			for (OutputEntity outputEntity : AccessConfigParser.getInstance()
					.getOutputConfigList()) {
				for (DispatchEntity dispatchEntity : outputEntity.getDispatchs()) {
					dispatchConfig.put(outputEntity.getServiceName()
							+ dispatchEntity.getDispatchName(),
							dispatchEntity);
				}
			}

			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig
						.getConfigByKey("statistics.info.log"));
			}

		} catch (Exception e) {
			throw new AppException("loading config error!",e);
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("RedoFileReadUnit.prepare()");

		fileReadService = new FileReadService(grouping, false, null);
		
		dBOperator = new RedoTaskDBOperator();
		
		sqlList = new ArrayList<String>();
		
		if(statistics_info_log){
			statCollector =StatCollector.get();
		}
	}

	@Override
	public Object execute(Object data) {
		//数据库可用时，执行数据库不可用期间缓存的SQL
		if (StaticGlobalControl.DB_STATUS >= 0 && sqlList.size()>0) {
			int done = 0;
			for (String sql : sqlList) {
				try {
					dBOperator.excuteSql(sql);
				} catch (AppException e) {
					logger.error("RedoFileReadUnit excuteSql error,sql=" + sql, e);
					break;
				}
				logger.info("sqlListdeal:"+sql);
				done++;
			}
			// Removes only the statements that succeeded, e.g. with 5 queued and the third
			// failing, done is 2 and three remain.
			sqlList.subList(0, done).clear();
		}

		// When paused or stopped, the queue above still drains, but this item is skipped.
		if (msgType != 0) {
			return null;
		}

		try {
			ErrorFileEntity errorFileEntity = (ErrorFileEntity) data;
			DispatchEntity dispatchEntity = dispatchConfig.get(errorFileEntity.getServiceName()
							+ errorFileEntity.getDispatchName());

			if(dispatchEntity == null){
				throw new AppException("RedoFileReadUnit get dispatchConfig is null, serviceName="
						+ errorFileEntity.getServiceName() + ",dispatchName="
						+ errorFileEntity.getDispatchName());
			}
			
			// An empty configured separator falls back to CRLF.
			String lineSplite = "".equals(dispatchEntity.getLineSplitE()) ? "\r\n"
					: dispatchEntity.getLineSplitE();
			
			String fullName = errorFileEntity.getFullName();
			
			//获取不带路径的文件名
			String fileName = fullName.substring(fullName.lastIndexOf("/")+1, fullName.length());

			File file = new File(fullName);
			// A missing file is closed out with status -1 when the database is up. When it is
			// down, nothing is recorded or queued for it.
			if (!file.exists()) {
				// 文件若不在，将取出的记录放入已处理表，删除未处理表
				try {
					if (StaticGlobalControl.DB_STATUS >= 0){
						logger.info("RedoFileReadUnit file not found ,file={}",
								fullName);
						dBOperator.redoLog2His(-1, errorFileEntity.getOid());
						
						dBOperator.deleteRedoLog(errorFileEntity.getOid());
					}
					//else -1 do nothing!
				} catch (Exception e) {
					logger.error(
							"RedoFileReadUnit redoLog2His or deleteRedoLog error,oid={}",
							errorFileEntity.getOid(),e);
				}

				return null;
			}

			// Passes the service name, the dispatch name prefixed with "|", the bare file name,
			// the File and the separator; the remaining arguments are empty strings and zeros.
			fileReadService.fileRead(errorFileEntity.getServiceName(), "|"
					+ errorFileEntity.getDispatchName(), "", fileName, file,
					lineSplite, "", 0, "", 0);
			
			String path = file.getAbsolutePath();

			// Whether or not the delete succeeds, the redo record is closed with status 1; only
			// the log message differs. An exception from the database calls goes to the outer
			// catch and skips the statistics.
			if (file.exists()) {
				if (!file.delete()) {
					logger.error("RedoFileReadUnit delete file,service="
							+ errorFileEntity.getServiceName() + ",file="
							+ path + " fail!");
					// Database down: the history SQL is queued before the delete SQL, so they run
					// in that order later.
					if (StaticGlobalControl.DB_STATUS < 0){					
						String redoLog2HisSql = dBOperator.getRedoLog2HisSql(errorFileEntity.getOid());						
						String deleteRedoLogSql = dBOperator.getDeleteRedoLogSql(errorFileEntity.getOid());
						sqlList.add(redoLog2HisSql);
						logger.info("sqlListadd:"+redoLog2HisSql);
						logger.info("sqlListadd:"+deleteRedoLogSql);
						sqlList.add(deleteRedoLogSql);
						redoFileLogInfo(errorFileEntity);
					} else {
						dBOperator.redoLog2His(1, errorFileEntity.getOid());
						dBOperator.deleteRedoLog(errorFileEntity.getOid());
						redoFileLogInfo(errorFileEntity);
					}
				} else {
					logger.info("RedoFileReadUnit delete file,service="
							+ errorFileEntity.getServiceName() + ",file="
							+ path + " ok!");
					if (StaticGlobalControl.DB_STATUS < 0){
						String redoLog2HisSql = dBOperator.getRedoLog2HisSql(errorFileEntity.getOid());						
						String deleteRedoLogSql = dBOperator.getDeleteRedoLogSql(errorFileEntity.getOid());
						sqlList.add(redoLog2HisSql);
						logger.info("sqlListadd:"+redoLog2HisSql);
						sqlList.add(deleteRedoLogSql);
						logger.info("sqlListadd:"+deleteRedoLogSql);
						redoFileLogInfo(errorFileEntity);
					} else{
						dBOperator.redoLog2His(1, errorFileEntity.getOid());
						dBOperator.deleteRedoLog(errorFileEntity.getOid());
						redoFileLogInfo(errorFileEntity);
					}
				}
			}
			
			if (statistics_info_log) {
				logStat(errorFileEntity.getServiceName(),errorFileEntity.getDispatchName(),
						errorFileEntity.getDesType(),errorFileEntity.getLogDate(),errorFileEntity.getRowNumber(),errorFileEntity.getFileSize(),errorFileEntity.getGfIp());
			}
		} catch (Exception e) {
			// Any failure here, such as data that is not an ErrorFileEntity or a missing dispatch,
			// is logged and the item is dropped; execute always returns null.
			logger.error("RedoFileReadUnit error!", e);
		}

		return null;
	}
	
	/**
	 * Logs the file, its creation slice time and the current slice time. Errors while formatting
	 * these are logged and swallowed, so they never abort execute.
	 */
	public void redoFileLogInfo(ErrorFileEntity errorFileEntity){
		try {
			logger.info("Redofile:{},fileOverFlowDate:{},fileRedoDate:{}",errorFileEntity.getFullName(),ReportTime2DateUtil.getSliceTime(errorFileEntity.getCreateTime(), "1"),ReportTime2DateUtil.getSliceTimeByTimestamp(TimerUtil.currentTimeMillis, "1"));
		} catch (Exception e) {
			logger.error("RedoFileReadUnit redoFileLogInfo error,",e);
		}
	}

	@Override
	public void setGrouping(IGrouping grouping) {
		this.grouping = grouping;

	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Only the stream.inputer.handle topic is handled, and matching ignores case. Other topics
		// and unknown texts leave msgType unchanged.
		if ("stream.inputer.handle".equalsIgnoreCase(message
				.getTopicName())) {
			if ("start".equalsIgnoreCase(message.getMessage())) {
				msgType = 0;// 开始
			} else if ("pause".equalsIgnoreCase(message.getMessage())) {
				msgType = 1;// 暂停
			} else if ("stop".equalsIgnoreCase(message.getMessage())) {
				msgType = 2;// 停止
			}
		}

	}
	
	/**
	 * Builds one redo statistics record tagged with the canal module and the redo action, and
	 * hands it to statCollector. Callers must check statistics_info_log first, because
	 * statCollector is set only when that flag is true.
	 */
	private void logStat(String serviceName, String dispatchName,
			String type, String sliceTime, long rows, long sizebytes,
			String ip) {
		LogStatsEntity logStats = new LogStatsEntity();

		logStats.setModule(ModuleEnum.canal.name());
		logStats.setService(serviceName);
		logStats.setSubservice(dispatchName);
		logStats.setAction(ActionEnum.redo.name());
		logStats.setMedia(type);
		logStats.setHostip(ip);
		logStats.setSlicetime(sliceTime);
		logStats.putDimVal(IndexEnum.rows.name(), rows);
		logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
		logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);

		statCollector.collect(logStats);
	}

}
