/*
 * Passes every item through unchanged while, when switched on by parameters, counting and logging
 * the XDR records inside BatchXdrEntity batches. setParams sets the flags. execute adds to
 * minuteCount and allCount and logs each record's attributes. trigger logs and resets the
 * per-minute count when TimerUtil's minute value changes. The counters, flags and reused
 * StringBuilder are instance state shared by execute and trigger.
 */
package com.nokia.sai.stream.core.debug;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.BatchXdrEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.List;

public class DebugBatchXdrEntityUnit extends ItemUnit implements Trigger {
	private static final AppLogger logger = AppLoggerFactory.getLogger(DebugBatchXdrEntityUnit.class);
	private static final long serialVersionUID = 1L;

	private boolean isDebug = false;
	private boolean isPrintCount = false;
	private boolean isPrintEntity = false;
	/**
	 * Set after the first type mismatch, so that error is logged once per instance rather than
	 * once per item.
	 */
	private boolean isPrintedError = false;
	
	private long minuteCount = 0;
	private long allCount = 0;
	/**
	 * Last minute value seen by trigger; starting at 0 makes the first trigger call log unless the
	 * timer value is also 0.
	 */
	private long printTime = 0;
	
	/**
	 * One buffer reused for every record's log line; it is cleared after each log call so records
	 * do not run together.
	 */
	private StringBuilder xdrInfo = new StringBuilder();

	@Override
	public void init() throws AppException {
		
	}

	@Override
	public void prepare() throws AppException {
		
	}

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		long currentTime = TimerUtil.currentTimeMinutes;
		// Example: 120 records are counted during one minute; the first trigger call in the next
		// minute logs minuteCount=120 and resets it to 0, while allCount keeps growing.
		if(printTime != currentTime) {
			printTime = currentTime;
			if(isPrintCount) {
				logger.info("DebugBatchXdrEntityUnit count minuteCount=" + minuteCount + " allCount=" + allCount);
				minuteCount = 0;
			}
		}

	}

	@Override
	public Object execute(Object data) {
		// With debug off every item passes straight through and the other two flags have no
		// effect.
		if(!isDebug) return data;
		if(!(data instanceof BatchXdrEntity)) {
			if(!isPrintedError) {
				logger.error("Object not instance of BatchXdrEntity:" + data.getClass().getName());
				isPrintedError = true;
			}
			return data;
		}
		BatchXdrEntity batchXdrEntity = (BatchXdrEntity)data;
		if(isPrintCount) {
			// Counts records, not batches: a batch of 50 XDRs adds 50 to both counters.
			minuteCount += batchXdrEntity.getXdrList().size();
			allCount += batchXdrEntity.getXdrList().size();
		}
		if(isPrintEntity) {
			logger.info("XdrEntity SourceCode:" + batchXdrEntity.getSourceCode());
			for(XdrEntity xdrEntity : batchXdrEntity.getXdrList()) {
				for(Object attr : xdrEntity.getAttrs()) {
					// A comma follows each attribute, so attributes a, b, c log as "a,b,c,".
					xdrInfo.append(attr).append(",");
				}
				logger.info("XdrEntity:" + xdrInfo.toString());
				xdrInfo.setLength(0);
			}
		}
		return data;
	}

	@Override
	public void setParams(List<ParamDefConfig> params) {
		for(ParamDefConfig paramDefConfig : params) {
			// Only the parameter name matters and its value is ignored; a flag once set is never
			// cleared by a later call.
			if(paramDefConfig.getParamName().equalsIgnoreCase("debug")) {
				isDebug = true;
			}
			if(paramDefConfig.getParamName().equalsIgnoreCase("printCount")) {
				isPrintCount = true;
			}
			if(paramDefConfig.getParamName().equalsIgnoreCase("printEntity")) {
				isPrintEntity = true;
			}
		}
	}
}
