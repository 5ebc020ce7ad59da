/*
 * Groups shuffle records into packages, keyed first by destination task id and then by verkey, and
 * releases each package as a direct-emit entry once it is large or old enough. prepare creates the
 * router and the package map, so it must run before doPackage or doCollect. doPackage routes each
 * record and adds it to the package of every task it is routed to. doCollect walks the same map,
 * emits the packages that reached PACKAGE_SIZE or PACKAGE_TIMEOUT together with their version id,
 * and drops them from the map.
 */
package com.nokia.sai.stream.inout.unit;

import backtype.storm.task.TopologyContext;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.grouping.entity.EmitDirectEntity;
import com.nokia.sai.stream.core.framework.grouping.util.DataTiltHashCodeFunction;
import com.nokia.sai.stream.core.framework.grouping.util.StormGroupingRouter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;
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
 * 对发送shuffle数据进行分组的单元
 */
public class ShufflePackageUnit extends AbstractPackageUnit {
	
	private static final long serialVersionUID = 7109822291126655515L;
	/** Logger */
	private static final AppLogger logger = AppLoggerFactory.getLogger(ShufflePackageUnit.class);
	/** taskid 路由类 */
	private transient StormGroupingRouter stormGroupingRouter = null;
	/**
	 * 用来合并数据的Map
	 */
	private transient Map<Integer, Map<VerkeyEntity, DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>>>> packageMap = null;

	
	/**
	 * 初始化方法
	 */
	@Override
	public void prepare() throws AppException {
		super.prepare();
		
		BoltContext boltContext = BoltContext.get();
		TopologyContext topologyContext = boltContext.getTopologyContext();
		
		// For hash codes 0, 1 and -1, returns a random index in [0, groupCount): for example,
		// groupCount 4 with Math.random() returning 0.6 gives 2. Every other hash code is returned
		// unchanged.
		stormGroupingRouter = new StormGroupingRouter(topologyContext, new DataTiltHashCodeFunction(){
			@Override
			public int reHashCode(int hashCode, int groupCount) {
				if(hashCode == 0 || hashCode == 1 || hashCode == -1) {
					return (int) (groupCount * Math.random());
				}
				return hashCode;
			}
			
		});
		
		packageMap = new HashMap<Integer, Map<VerkeyEntity,DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>>>>();
	}

	/**
	 * 处理shuffle数据，按照要发送的task id和verkey分组
	 */
	@Override
	protected void doPackage(Collection<?> datas) {
		for(Object obj : datas) {
			@SuppressWarnings("unchecked")
			ShuffleSerializeEntity<KeyValueEntity<CacheKeyEntity, Object[]>> entity = (ShuffleSerializeEntity<KeyValueEntity<CacheKeyEntity, Object[]>>)obj;
			// A record may be routed to several tasks, in which case it is added to the package of
			// each of them.
			List<Integer> taskIds = stormGroupingRouter.route(entity.getKey());
			for(int taskId : taskIds) {
				Map<VerkeyEntity, DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>>> taskMap = packageMap.get(taskId);
				// On the first record for a task, this creates the task's verkey map holding a new
				// package built from this record.
				if(taskMap == null) {
					DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>> dataPkg = super.createDataPackageEntity(entity);
					taskMap = new HashMap<VerkeyEntity, DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>>>();
					taskMap.put(entity.getVerkey(), dataPkg);
					packageMap.put(taskId, taskMap);
				} else {
					DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>> dataPkg = taskMap.get(entity.getVerkey());
					if(dataPkg == null) {
						dataPkg = super.createDataPackageEntity(entity);
						taskMap.put(entity.getVerkey(), dataPkg);
					} else {
						// When a package already exists for this task and verkey, only the
						// record's data is appended to it.
						dataPkg.getDatas().add(entity.getData());
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<EmitDirectEntity<KeyValueEntity<Integer, List<KeyValueEntity<CacheKeyEntity, Object[]>>>>> doCollect() {
		List<EmitDirectEntity<KeyValueEntity<Integer, List<KeyValueEntity<CacheKeyEntity, Object[]>>>>> packages = new ArrayList<EmitDirectEntity<KeyValueEntity<Integer, List<KeyValueEntity<CacheKeyEntity, Object[]>>>>>();
		Iterator<Entry<Integer, Map<VerkeyEntity, DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>>>>> taskIter = packageMap.entrySet().iterator();
		while(taskIter.hasNext()) {
			Entry<Integer, Map<VerkeyEntity, DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>>>> taskEntry = taskIter.next();
			Map<VerkeyEntity, DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>>> bizMap = taskEntry.getValue();
			// Task maps emptied by an earlier collect are removed here, not at the moment their
			// last package is emitted.
			if(bizMap.size() == 0) {
				taskIter.remove();
				continue;
			}
			
			Iterator<Entry<VerkeyEntity, DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>>>> bizIter = bizMap.entrySet().iterator();
			while(bizIter.hasNext()) {
				Entry<VerkeyEntity, DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>>> bizEntry = bizIter.next();
				DataPackageEntity<KeyValueEntity<CacheKeyEntity, Object[]>> dataPkg = bizEntry.getValue();
				long startTime = dataPkg.getStartTime();
				List<KeyValueEntity<CacheKeyEntity, Object[]>> datas = dataPkg.getDatas();
				// A package stays while it is below PACKAGE_SIZE and younger than PACKAGE_TIMEOUT,
				// measured against TimerUtil.currentTimeMillis. Reaching either limit releases it,
				// so a small package still leaves once its start time is older than the timeout.
				if(datas.size() < Constants.PACKAGE_SIZE && TimerUtil.currentTimeMillis - startTime < Constants.PACKAGE_TIMEOUT) {
					continue;
				}
				VerkeyEntity verkey = bizEntry.getKey();
				// Looks up the version id in the inherited verSchemaMap, first by business type
				// and then by business code.
				Integer verId = verSchemaMap.get(verkey.getBizType()).get(verkey.getBizCode());
				// An unmapped verkey is logged and its package is skipped; the list built so far is
				// still returned.
				if(verId == null) {
					logger.error("ShufflePackageUnit doCollect versionId is null, please check metaOutputShare table ! bizCode = " + verkey.getBizCode());
					continue;
				}
				
				KeyValueEntity<Integer, List<KeyValueEntity<CacheKeyEntity, Object[]>>> kv = new KeyValueEntity<Integer, List<KeyValueEntity<CacheKeyEntity, Object[]>>>(verId, datas);
				// Once the emitted package is removed, the next record with this verkey for this
				// task starts a fresh package through createDataPackageEntity.
				bizIter.remove();
				
				// The emit target is the task id under which this package was grouped.
				EmitDirectEntity<KeyValueEntity<Integer, List<KeyValueEntity<CacheKeyEntity, Object[]>>>> p = 	
						new EmitDirectEntity<KeyValueEntity<Integer, List<KeyValueEntity<CacheKeyEntity, Object[]>>>>(taskEntry.getKey(), kv);

				packages.add(p);

			}
			
		}
		return packages;
	}
}
