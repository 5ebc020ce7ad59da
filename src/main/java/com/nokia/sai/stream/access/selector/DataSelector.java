/*
 * Fans one incoming record out to every dispatch configured for its service. init loads the output
 * configuration map once, and select depends on init having run. For each dispatch, select builds
 * a new QueueEntity that carries the record's split data, line number, service name, dispatch name
 * and slice time. It pairs that entity with an integer code chosen from the dispatch type. If a
 * dispatch type is unknown, it is logged and skipped. Any exception ends the loop, and the caller
 * gets the list built up to that point.
 */
package com.nokia.sai.stream.access.selector;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;
import com.nokia.sai.stream.core.framework.grouping.entity.SelectedEntity;
import com.nokia.sai.stream.core.framework.selector.BaseFlatSelector;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**

 * 描述:数据分发选择器
 * 
 * 数据分发功能
 */
public class DataSelector extends BaseFlatSelector {

	private static final long serialVersionUID = -2147577139889994297L;
	
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(DataSelector.class);
	
	/**
	 * Maps each service name to its output settings. It is filled once by init and only read by
	 * select.
	 */
	private HashMap<String, OutputEntity> outputConfigs;

	/**
	 * A failure here is logged and rethrown, so the selector does not start without its output
	 * configuration.
	 */
	@Override
	public void init() throws AppException {

		try {
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigMap();
			logger.info("DataSelector.init()");
		} catch (Exception e) {
			logger.error("DataSelector init error,", e);
			// The failure is rethrown as an unchecked IllegalStateException, not as the
			// AppException the method declares.
			throw new IllegalStateException("DataSelector init error", e);
		}

	}

	@Override
	public void prepare() throws AppException {

		logger.info("DataSelector.prepare()");

	}

	@Override
	public List<ISelectedEntity> select(Object obj) {
	
		List<ISelectedEntity> list = new ArrayList<ISelectedEntity>();
		try {
			QueueEntity queueEntity = (QueueEntity) obj;
		
			String serviceName = queueEntity.getServiceName();
			// A slice time that is not numeric throws NumberFormatException. The catch below
			// handles it, so select returns an empty list.
			Long sliceTime = Long.valueOf(queueEntity.getSliceTime());
			
			// A service name with no entry in the map makes get return null. The resulting
			// NullPointerException is caught, and an empty list is returned.
			for (int i = 0; i < outputConfigs.get(serviceName).getDispatchs().size(); i++) {
				
				DispatchEntity dipatchE = outputConfigs.get(serviceName).getDispatchs().get(i);
				
				String sliceType = dipatchE.getSliceTimeType();
				String dispatchName = dipatchE.getDispatchName();
				String dispatchType = dipatchE.getDispatchType();
				
				if (sliceType == null || "".equals(sliceType)) {
					sliceType = "5";
				}
				
				// Each dispatch gets its own entity, so the same record can be routed to several
				// sinks at once.
				QueueEntity queueE = new QueueEntity();
				queueE.setDataSplit(queueEntity.getDataSplit());	
				queueE.setLineNum(queueEntity.getLineNum());
				queueE.setServiceName(serviceName);
				queueE.setDispatherName(dispatchName);
				queueE.setSliceTime(String.valueOf(sliceTime));

				// The codes map hdfs to 1, hbase to 2, kafka to 3, local to 4, engine to 5, ftp to
				// 6, sdtp to 7 and es to 8. A null dispatch type throws NullPointerException,
				// which stops the loop for the remaining dispatches.
				switch (dispatchType) {
				case "hdfs":
					list.add(new SelectedEntity(1, queueE));
					break;
				case "hbase":
					list.add(new SelectedEntity(2, queueE));
					break;
				case "kafka":
					list.add(new SelectedEntity(3, queueE));
					break;
				case "local":
					list.add(new SelectedEntity(4, queueE));
					break;
				case "engine":
					list.add(new SelectedEntity(5, queueE));
					break;
				case "ftp":
					list.add(new SelectedEntity(6, queueE));
					break;
				case "sdtp":
					list.add(new SelectedEntity(7, queueE));
					break;
				case "es":
					list.add(new SelectedEntity(8, queueE));
					break;
				default:
					logger.error("Access dispatch type is error, please check output config,dispatchName:" + dispatchName);
					break;
				}
			}
					
			
		} catch (Exception e) {
			// The exception is only logged. Entries added before the failure are still returned.
			logger.error("DataSelector select error,", e);
		}

		return list;
	}

}
