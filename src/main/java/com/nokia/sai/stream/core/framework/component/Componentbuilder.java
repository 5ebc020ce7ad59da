/*
 * Turns the bolt's component configs into executor threads, then builds the units. For each config
 * it creates `threadNum` executors. Each executor gets its own bounded queue and a new
 * `Component`, is registered in the bolt's component context under the component name, and is
 * wrapped in a thread named name_index. `build` creates the threads without starting them, `start`
 * launches them, and `stop` removes the context entries and interrupts every thread.
 */
package com.nokia.sai.stream.core.framework.component;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ComponentConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.unit.Unitbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class Componentbuilder {

	private BoltContext boltContext = null;
	/**
	 * Component name to its threads; filled by `build` and read by `start` and `stop`.
	 */
	private Map<String, List<Thread>> componentThreadPool = null;

	public Componentbuilder(BoltContext boltContext) {
		componentThreadPool = new HashMap<String, List<Thread>>();

		this.boltContext = boltContext;
	}

	public void build() throws AppException {
		List<ComponentConfig> componentConfigs = boltContext
				.getComponentConfigs();

		for (ComponentConfig componentConfig : componentConfigs) {

			// A repeated component name replaces the earlier list here, so threads built for the
			// earlier entry are neither started nor interrupted by this class.
			componentThreadPool.put(componentConfig.getComponentName(),
					new ArrayList<Thread>());

			for (int i = 0; i < componentConfig.getThreadNum(); i++) {
				ComponentExecuter componentExecuter = new ComponentExecuter();

				componentExecuter.setBoltContext(boltContext);
				// Each executor gets its own queue. A queue size below 1 makes
				// `ArrayBlockingQueue` throw `IllegalArgumentException`.
				componentExecuter.setQueue(new ArrayBlockingQueue<Object>(
						componentConfig.getQueueSize()));
				componentExecuter.setComponent(new Component());
				componentExecuter.setQueueBatchSizeDebug(componentConfig
						.isQueueBatchSizeDebug());

				boltContext.getComponentContext().put(
						componentConfig.getComponentName(), componentExecuter);

				// For example, the third thread of component "parser" is named "parser_2", and
				// that name also labels its debug output.
				Thread thread = new Thread(componentExecuter,
						componentConfig.getComponentName() + '_' + i);

				componentThreadPool.get(componentConfig.getComponentName()).add(
						thread);
			}
		}

		// Units are built only after every executor is registered in the context.
		buildUnit();
	}

	private void buildUnit() throws AppException {
		Unitbuilder servicebuilder = new Unitbuilder(boltContext);
		servicebuilder.build();
	}

	public void start() {
		for (String componentName : componentThreadPool.keySet()) {
			for (Thread thread : componentThreadPool.get(componentName)) {
				thread.start();
			}
		}
	}

	public void stop() {
		for (String componentName : componentThreadPool.keySet()) {
		    boltContext.getComponentContext().remove(componentName);
			for (Thread thread : componentThreadPool.get(componentName)) {
			    // Interrupting stops an executor blocked in `poll` with `InterruptedException`,
			    // which ends its loop.
			    thread.interrupt();
			}
		}
	}

}
