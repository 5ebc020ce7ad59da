/*
 * Aggregates counter entities and emits the aggregated results downstream. prepare builds one
 * ReduceInfoEntity per configured file output, keyed by a class name built from its destCode, and
 * hands that same map to both the aggregation service and the collect adaptor. A non-null batch is
 * folded into the aggregation service. A null batch, issued from trigger, collects results and
 * forwards them in chunks of 100. init must run before prepare so the config list exists.
 * setParams must also run before prepare for its delay overrides to apply. trigger stores the node
 * that execute forwards to.
 */
package com.nokia.sai.stream.exchange.unit;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterResourceEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.exchange.entity.ReduceInfoEntity;
import com.nokia.sai.stream.exchange.service.AbsAggrService;
import com.nokia.sai.stream.exchange.service.AggrService;
import com.nokia.sai.stream.exchange.service.CollectServiceAdaptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReduceUnit extends BatchUnit implements MessageHandler, Trigger {
	private static final long serialVersionUID = -3800223076036953784L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(ReduceUnit.class);

	private List<FileOutputerConfig> fileOutputerConfigList;
	private transient AbsAggrService aggrService;
	private transient CollectServiceAdaptor collectServiceAdaptor;
	/**
	 * Holds per-destination output delay overrides in seconds, filled by setParams. The "all"
	 * entry applies to every destination, but a destination's own entry replaces it in prepare.
	 */
	private Map<String, Integer> delayOutSecondsMap = new HashMap<String, Integer>();

	@SuppressWarnings("rawtypes")
	@Override
	public Collection<?> execute(Collection<?> datas) {
		try {
			if (datas != null) {
				// A non-null batch is only accumulated and nothing goes downstream on this path.
				aggrService.reduceData((Collection) datas);
				return null;
			} else {
				// A null input is a collect request from trigger. The adaptor collects from the
				// reduce map, and the result is drained as it is read.
				final Collection<CounterEntity> result = collectServiceAdaptor.collect(aggrService.getReduceMap());

				final Iterator<CounterEntity> iter = result.iterator();
				List<CounterEntity> batch = new ArrayList<CounterEntity>(100);
				CounterEntity counterEntity = null;
				while (iter.hasNext()) {
					counterEntity = iter.next();
					batch.add(counterEntity);
					// Each entity is removed from the collected collection once it is batched.
					iter.remove();
					// Full batches are sent at once. For example, 250 results go out as batches of
					// 100, 100 and a final 50.
					if (batch.size() == 100) {
						unitNode.executeNexts(batch);
						batch = new ArrayList<CounterEntity>(100);
					}
				}
				// The remainder is always sent, even when empty: for example when nothing was
				// collected, or when the count was an exact multiple of 100.
				unitNode.executeNexts(batch);
				return null;
			}
		} catch (final Exception e) {
			logger.error("reduce Exception", e);
			return null;
		}
	}

	@Override
	public void init() throws AppException {
		final FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		fileOutputerConfigList = fileOutputerConfigParser.getConfigList();
	}

	@Override
	public void prepare() throws AppException {
		final Map<String, ReduceInfoEntity> reduceInfoMap = new HashMap<String, ReduceInfoEntity>();
		for (final FileOutputerConfig config : fileOutputerConfigList) {
			final String destCode = config.getDestCode();
			try {
				// The map key is the counter entity package plus the converted destCode plus
				// "CounterEntity". Two configs with the same destCode overwrite each other.
				final String className = "com.nokia.sai.stream.core.entity.counter."
						+ StringUtil.converCode2ClassName(destCode) + "CounterEntity";
				final ReduceInfoEntity reduceInfoEntity = new ReduceInfoEntity();
				reduceInfoEntity.setDestCode(destCode);
				// Only the first character of the metadata slice type is kept. A destCode with no
				// metadata entry throws here, and the exception is rethrown below as an
				// AppException naming the destCode.
				reduceInfoEntity.setSliceType(MetaDataResource.getMetaCounterResourceMap()
						.get(JavassistUtil.getCounterClassName(destCode)).getSliceType().charAt(0));
				// Without an override, the delay is the configured delay plus a random extra below
				// delayOutRandomSeconds. For example, 60 and 30 give 60 to 89. The "all" override
				// replaces this, and a destination-specific override then replaces either.
				if (delayOutSecondsMap.containsKey("all")) {
					reduceInfoEntity.setDelayOutSeconds(delayOutSecondsMap.get("all"));
				} else if (!delayOutSecondsMap.containsKey(destCode)) {
					reduceInfoEntity.setDelayOutSeconds(config.getDelayOutSeconds()
							+ (int) (config.getDelayOutRandomSeconds() * Math.random()));
				}
				
				if (delayOutSecondsMap.containsKey(destCode)) {
					reduceInfoEntity.setDelayOutSeconds(delayOutSecondsMap.get(destCode));
				}
				
				reduceInfoEntity.setDebugOut(config.isDebugOut());
				reduceInfoEntity.setCacheType(config.getCacheType());
				reduceInfoEntity.setCollectorType(config.getCollectorType());
				reduceInfoEntity.setParams(config.getParams());
				reduceInfoMap.put(className, reduceInfoEntity);
			} catch (final Exception e) {
				throw new AppException("ReduceUnit prepare error, please check config, destCode = " + destCode, e);
			}
		}
		printReduceInfoMap(reduceInfoMap);
		// Both services receive the same map instance, so they share the per-destination settings.
		aggrService = new AggrService(reduceInfoMap);
		collectServiceAdaptor = new CollectServiceAdaptor(reduceInfoMap);
	}

	private void printReduceInfoMap(Map<String, ReduceInfoEntity> reduceInfoMap) {
		for (ReduceInfoEntity reduceInfoEntity : reduceInfoMap.values()) {
			logger.info("[reduceInfo]:"+reduceInfoEntity.toString());
		}
		
	}

	/**
	 * The TimerUtil second of the last regular collect. Starting at 0 means the first trigger
	 * collects unless the timer also reads 0.
	 */
	private long lastCollectTime = 0;
	/**
	 * Set by doMessage and cleared once trigger has acted on it.
	 */
	private boolean isCollect = false;
	private UnitNode unitNode;

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// Stored here because execute forwards collected batches through it, so execute(null)
		// depends on trigger having run first.
		this.unitNode = unitNode;
		// A requested output calls setCollect(true) on the adaptor and runs a collect at once,
		// before the regular per-second check.
		if(isCollect){
			collectServiceAdaptor.setCollect(true);
			unitNode.execute(null);
			isCollect = false;
		}
		// At most one regular collect runs per distinct TimerUtil second, however often trigger is
		// called within that second.
		if (lastCollectTime != TimerUtil.currentTimeSeconds) {
			unitNode.execute(null);
			lastCollectTime = TimerUtil.currentTimeSeconds;
		}
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		final String topicName = message.getTopicName();
		final String messageStr = message.getMessage();
		// Topic and payload are both compared ignoring case, and any other message is ignored.
		if ("stream.reduce.outdata".equalsIgnoreCase(topicName) && "out".equalsIgnoreCase(messageStr)) {
			// handled on the next trigger call
			isCollect = true;
		}
	}

	@Override
	public void setParams(List<ParamDefConfig> params) {
		// With no params the override map stays empty, so prepare uses the configured delays.
		if(params == null || params.size() == 0){
			return;
		}
		for (ParamDefConfig paramDefConfig : params) {
			String paramValue = paramDefConfig.getParamValue();
			String paramName = paramDefConfig.getParamName();
			// Each value is whole seconds. A non-numeric value throws NumberFormatException out of
			// setParams.
			int delayTime = Integer.parseInt(paramValue);
			// The random extra is up to a tenth of the value when that tenth exceeds 10, and
			// otherwise up to 10 seconds. For example, 300 gives 300 to 329 and 50 gives 50 to 59.
			int randomTime = delayTime / 10;
			if (randomTime > 10) {
				delayTime =   delayTime + (int) (randomTime * Math.random());
			} else {
				delayTime = delayTime + (int) (10 * Math.random());
			}
			
			// The name lists destination codes separated by semicolons. Every listed code gets the
			// same randomised value, "all" in any letter case is stored as lowercase "all", and a
			// later param overwrites an earlier one for the same code.
			for (String destCode : paramName.split(";")) {
				if ("all".equalsIgnoreCase(destCode)) {
					this.delayOutSecondsMap.put("all", delayTime);
				} else {
					this.delayOutSecondsMap.put(destCode, delayTime);
				}
			}
		}
	}
}
