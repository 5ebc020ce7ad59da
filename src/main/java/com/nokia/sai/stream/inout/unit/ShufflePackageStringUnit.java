/*
 * Groups shuffled records into string packages per target task and per version key, then emits
 * each package directly to its task once it is full or old enough. doPackage routes every record's
 * key to task ids and appends it to the matching package in packageMap; doCollect scans that map,
 * serializes ready packages and removes them. prepare must run first, as it creates both the
 * router and the map.
 */
package com.nokia.sai.stream.inout.unit;

import backtype.storm.task.TopologyContext;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.grouping.entity.EmitDirectEntity;
import com.nokia.sai.stream.core.framework.grouping.util.DataTiltHashCodeFunction;
import com.nokia.sai.stream.core.framework.grouping.util.StormGroupingRouter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.ShuffleSerializeEntity;
import com.nokia.sai.stream.core.shuffle.entity.VerkeyEntity;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.entity.DataPackageEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Shuffle data package
 * 
 * @see VerkeyEntity
 */
public class ShufflePackageStringUnit extends AbstractPackageUnit {

	private static final long serialVersionUID = 7109822291126655515L;

	private static final AppLogger logger = AppLoggerFactory
			.getLogger(ShufflePackageStringUnit.class);

	/**
	 * Maps a record key to the task ids that receive it, using the rehash function set in prepare.
	 */
	private transient StormGroupingRouter stormGroupingRouter = null;

	/**
	 * Task id to buffered packages for that task, keyed by version key; filled by doPackage and
	 * drained by doCollect.
	 */
	private transient Map<Integer, Map<VerkeyEntity, DataPackageEntity>> packageMap = null;

	@Override
	public void prepare() throws AppException {
		super.prepare();
		BoltContext boltContext = BoltContext.get();
		TopologyContext topologyContext = boltContext.getTopologyContext();

		stormGroupingRouter = new StormGroupingRouter(topologyContext,
				new DataTiltHashCodeFunction() {

					@Override
					public int reHashCode(int hashCode, int groupCount) {
						// Hashes 0, 1 and -1 are replaced by a random value from 0 to groupCount -
						// 1, e.g. 0 to 3 for four groups, so keys sharing those hashes spread out
						// instead of piling onto one group; other hashes pass through unchanged.
						if (hashCode == 0 || hashCode == 1 || hashCode == -1) {
							// 定义随机值范围在Storm spout count以内
							hashCode = (int) (groupCount * Math.random());
						}
						return hashCode;
					}
				});
		packageMap = new HashMap<Integer, Map<VerkeyEntity, DataPackageEntity>>();
	}

	@Override
	protected void doPackage(Collection<?> datas) {
		for (Object obj : datas) {
			ShuffleSerializeEntity entity = (ShuffleSerializeEntity) obj;
			// A record routed to several tasks is buffered once per task.
			List<Integer> taskIds = stormGroupingRouter.route(entity.getKey());

			for (int taskId : taskIds) {
				// The first record for a task or version key creates the package through the base
				// class; later ones only append their data.
				Map<VerkeyEntity, DataPackageEntity> taskMap = packageMap.get(taskId);
				if (taskMap == null) {
					// 初始化task map
					DataPackageEntity dataPkg = super
							.createDataPackageEntity(entity);
					taskMap = new HashMap<VerkeyEntity, DataPackageEntity>();
					taskMap.put(entity.getVerkey(), dataPkg);
					packageMap.put(taskId, taskMap);
				} else {
					// 把data扔进biz list
					DataPackageEntity dataPkg = taskMap.get(entity.getVerkey());
					if (dataPkg == null) {
						dataPkg = super.createDataPackageEntity(entity);
						taskMap.put(entity.getVerkey(), dataPkg);
					} else {
						dataPkg.getDatas().add(entity.getData());
					}
				}
			}

		}

	}

	@Override
	protected List<EmitDirectEntity<String>> doCollect() {
		List<EmitDirectEntity<String>> packages = new ArrayList<EmitDirectEntity<String>>();

		Iterator<Entry<Integer, Map<VerkeyEntity, DataPackageEntity>>> taskIter = packageMap
				.entrySet().iterator();
		while (taskIter.hasNext()) {
			Entry<Integer, Map<VerkeyEntity, DataPackageEntity>> taskEntry = taskIter
					.next();
			Map<VerkeyEntity, DataPackageEntity> bizMap = taskEntry.getValue();
			// Task maps emptied by an earlier pass are dropped here, so their removal lags one
			// call behind.
			if (bizMap.size() == 0) {
				taskIter.remove();
				continue;
			}

			Iterator<Entry<VerkeyEntity, DataPackageEntity>> bizIter = bizMap
					.entrySet().iterator();
			while (bizIter.hasNext()) {
				Entry<VerkeyEntity, DataPackageEntity> bizEntry = bizIter
						.next();
				DataPackageEntity dataPkg = bizEntry.getValue();
				long startTime = dataPkg.getStartTime();
				List<Object> datas = dataPkg.getDatas();
				// A package is held back until it has PACKAGE_SIZE records or has been open for
				// PACKAGE_TIMEOUT since its start time.
				if (datas.size() < Constants.PACKAGE_SIZE
						&& (TimerUtil.currentTimeMillis - startTime < Constants.PACKAGE_TIMEOUT)) {
					continue;
				}
				VerkeyEntity verkey = bizEntry.getKey();
				// The version id comes from the inherited verSchemaMap, looked up by biz type and
				// then biz code.
				Integer verId = verSchemaMap.get(verkey.getBizType()).get(verkey.getBizCode());
				if (verId == null) {
					logger.error("ShufflePackageUnit doCollect versionId is null, please check metaOutputShare table ! bizCode = " + verkey.getBizCode());
					// Returns the packages collected so far, and the package found without a version id
					// stays buffered.
					return packages;
				}
				StringBuilder sb = Constants.getLocalStringBuilder();
				// Package text is the version id, an @, then the records joined by ~^, e.g. id 7
				// with records a and b gives 7@a~^b.
				sb.append(verId).append("@");

				int len = datas.size();
				for (int i = 0; i < len; i++) {
					sb.append(datas.get(i));
					if (i < len - 1) {
						sb.append("~^");
					}
				}
				// Removed before emitting so the same records are not packaged twice; the entity
				// targets the task id the package was buffered under.
				bizIter.remove();
				EmitDirectEntity<String> packageEntity = new EmitDirectEntity<String>(
						taskEntry.getKey(), sb.toString());
				packages.add(packageEntity);
			}
		}

		return packages;
	}

}
