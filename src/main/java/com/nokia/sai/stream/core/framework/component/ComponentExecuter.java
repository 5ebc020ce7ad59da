/*
 * Runs one component on its own thread, feeding it batches taken from a blocking queue. It first
 * binds the bolt context and prepares the component. It then loops: it waits up to 100 ms for a
 * package, drains whatever else is queued, flattens the contents of every package into one list
 * and passes that list to the component. Threads are built and started by `Componentbuilder`,
 * which stops them by interrupting them.
 */
package com.nokia.sai.stream.core.framework.component;

import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.grouping.entity.ComponentPackage;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ComponentExecuter implements Runnable {

	private static final AppLogger logger = AppLoggerFactory
			.getLogger(ComponentExecuter.class);

	private BoltContext boltContext = null;
	private Component component = null;
	private BlockingQueue<Object> queue = null;

	@Override
	public void run() {

		// Uses the thread name (e.g. "parser_0" as named by `Componentbuilder`) to label the debug
		// thread and its log lines.
		componentDebug.start(Thread.currentThread().getName());

		// Installed before `prepare` so the context is set before any unit code runs on this
		// thread.
		BoltContext.set(boltContext);

		try {
			component.prepare();
		} catch (Throwable e) {
			logger.error("BoltComponentExecuter RuntimeException!", e);
			// A failed `prepare` ends the thread for good; this executor then never reads its
			// queue.
			return;
		}

		// Reused across loops and cleared each time, so it only holds the current drain.
		List<Object> list = new ArrayList<Object>();

		for (;;) {

			try {
				List<Object> result = new ArrayList<Object>();
				// The 100 ms timeout keeps the loop turning even with an empty queue, so `execute`
				// and its trigger event run about ten times a second when idle.
				Object data = queue.poll(100, TimeUnit.MILLISECONDS);

				if (data != null) {

					list.clear();
					// Drains whatever else is waiting, without blocking. The first polled item is
					// added after this, so it ends up last in the batch.
					queue.drainTo(list);
					list.add(data);

					componentDebug.debug(list.size());

					for (Object tmp : list) {
						// Every queued object must be a `ComponentPackage`. Any other type throws
						// `ClassCastException`, which the catch below logs before dropping the
						// batch.
						ComponentPackage pkg = (ComponentPackage) tmp;
						for (Object obj : pkg.getList()) {
							result.add(obj);
						}

					}
				}

				// Called even when `result` is empty, so the component's trigger still fires.
				component.execute(result);
			} catch (Throwable t) {
				// An interrupt, as sent by `Componentbuilder.stop`, ends the thread. Any other
				// error is logged and that batch is lost, but the loop keeps going.
				if (t instanceof InterruptedException) {
					logger.warn("Component Thread Interrupted, "
							+ Thread.currentThread().getName() + " Stop!");
					return;
				}
				logger.error("Component Thread Error! componentName = "
						+ Thread.currentThread().getName() + ", error = "
						+ ExceptionUtil.getStackTrace(t));
				continue;
			}

		}

	}

	/**
	 * Created with the executor, so `setQueueBatchSizeDebug` can set it before the thread runs.
	 */
	private ComponentDebug componentDebug = new ComponentDebug();

	public void setQueueBatchSizeDebug(boolean isQueueBatchSizeDebug) {
		componentDebug.setQueueBatchSizeDebug(isQueueBatchSizeDebug);
	}

	public BlockingQueue<Object> getQueue() {
		return queue;
	}

	public void setQueue(BlockingQueue<Object> queue) {
		this.queue = queue;
	}

	public Component getComponent() {
		return component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}

	public BoltContext getBoltContext() {
		return boltContext;
	}

	public void setBoltContext(BoltContext boltContext) {
		this.boltContext = boltContext;
	}

}
