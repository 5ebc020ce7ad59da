/*
 * Passes every item through unchanged while, when switched on by parameters, counting
 * CounterEntity items and logging their dimensions and counts. setParams sets the flags, execute
 * counts and logs each entity, and trigger logs and resets the per-minute count when TimerUtil's
 * minute value changes. The counters, flags and reused StringBuilder are instance state shared by
 * execute and trigger.
 */
package com.nokia.sai.stream.core.debug;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.List;

public class DebugCounterEntityUnit extends ItemUnit implements Trigger {
	private static final AppLogger logger = AppLoggerFactory.getLogger(DebugCounterEntityUnit.class);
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
	private long printTime = 0;
	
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
		// Example: 40 entities are seen during one minute; the first trigger call in the next
		// minute logs minuteCount=40 and resets it, while allCount is never reset.
		if(printTime != currentTime) {
			printTime = currentTime;
			if(isPrintCount) {
				logger.info("CounterEntity count minuteCount=" + minuteCount + " allCount=" + allCount);
				minuteCount = 0;
			}
		}

	}

	@Override
	public Object execute(Object data) {
		// With debug off every item passes straight through and the other two flags have no
		// effect.
		if(!isDebug) return data;
		if(!(data instanceof CounterEntity)) {
			if(!isPrintedError) {
				logger.error("Object not instance of CounterEntity:" + data.getClass().getName());
				isPrintedError = true;
			}
			return data;
		}
		CounterEntity counterEntity = (CounterEntity)data;
		if(isPrintCount) {
			// Each CounterEntity counts as one item, whatever its number of dims or counts.
			minuteCount += 1;
			allCount += 1;
		}
		if(isPrintEntity) {
			logger.info("CounterEntity className:" + counterEntity.getClass().getName());
			// Dimensions and counts share one comma-joined line, dims first: dims [x, y] and
			// counts [3] log as "x,y,3,".
			for(Object attr : counterEntity.getDims()) {
				xdrInfo.append(attr).append(",");
			}
			for(Object attr : counterEntity.getCounts()) {
				xdrInfo.append(attr).append(",");
			}
			logger.info("CounterEntity:" + xdrInfo.toString());
			xdrInfo.setLength(0);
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
