package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;

/**
 * KPI公式计算
 */
public abstract class KpiFormula implements IKpiFormula {
	
	/**
	 * KPI 实体
	 */
	private CounterEntity kpiEntity;
	
	/**
	 * 设置kpiEntity
	 * @param kpiEntity
	 */
	public void setCounterEntity(CounterEntity kpiEntity) {
		this.kpiEntity = kpiEntity;
	}
	
	/**
	 * Dim映射  将counter的dim值copy到Kpi中
	 * @param cidx
	 * @param kidx
	 * @param counter
	 * @throws AppException
	 */
	protected void copyDim(int cidx,int kidx,CounterEntity counter) throws AppException {
		// Copies the reference; both indexes must be inside their arrays.
		kpiEntity.getDims()[kidx] = counter.getDims()[cidx];
	}
	/**
	 * The counter dim at cidx must be a Long; otherwise the cast fails. Besides writing the
	 * converted time, this also overwrites the KPI's sliceType and sliceTime.
	 */
	protected void copyTimeDim(int cidx,int kidx,CounterEntity counter, String toSliceType) throws AppException {
		long sliceTime = (Long)counter.getDims()[cidx];
		sliceTime = convertSliceTime(counter.getSliceType(), toSliceType, sliceTime);
		kpiEntity.getDims()[kidx] = new Long(sliceTime);
		this.kpiEntity.setSliceType(toSliceType);
		this.kpiEntity.setSliceTime(sliceTime);
	}
	
	/**
	 * count映射  将counter的countt值copy到Kpi中
	 * @param cidx
	 * @param kidx
	 * @param counter
	 * @throws AppException
	 */
	protected void copyCount(int cidx,int kidx,CounterEntity counter) throws AppException {
		kpiEntity.getCounts()[kidx] = counter.getCounts()[cidx];
	}

	/**
	 * 时间粒度转换处理
	 * @param fromSliceType
	 * @param toSliceType
	 * @param sliceTime
	 * @throws AppException
	 */
	private long convertSliceTime(String fromSliceType, String toSliceType, long sliceTime) throws AppException {
		// The same granularity returns the value unchanged. The accepted pairs are 1 to {5,Q,F,H},
		// 5 to {Q,F,H}, Q to {F,H} and F to H.
		if (fromSliceType.equals(toSliceType))
			return sliceTime;
		if ("1".equals(fromSliceType)) {
			if ("5".equals(toSliceType)) {
				return convertSliceTimeM2M(sliceTime, 5);
			} else if ("Q".equals(toSliceType)) {
				return convertSliceTimeM2M(sliceTime, 15);
			} else if ("F".equals(toSliceType)) {
				return convertSliceTimeM2M(sliceTime, 30);
			} else if ("H".equals(toSliceType)) {
				return convertSliceTimeM2H(sliceTime);
			}
		}
		if ("5".equals(fromSliceType)) {
			if ("Q".equals(toSliceType)) {
				return convertSliceTimeM2M(sliceTime, 15);
			} else if ("F".equals(toSliceType)) {
				return convertSliceTimeM2M(sliceTime, 30);
			} else if ("H".equals(toSliceType)) {
				return convertSliceTimeM2H(sliceTime);
			}
		}
		if ("Q".equals(fromSliceType)) {
			if ("F".equals(toSliceType)) {
				return convertSliceTimeM2M(sliceTime, 30);
			} else if ("H".equals(toSliceType)) {
				return convertSliceTimeM2H(sliceTime);
			}
		}
		if ("F".equals(fromSliceType)) {	
			if ("H".equals(toSliceType)) {
				return convertSliceTimeM2H(sliceTime);
			}
		}
		// Every other pair throws, including any move to a finer granularity.
		throw new AppException("counterSliceType mast in {5,Q,F}, kpiSliceType mast in {Q,F,H}->" + "counterSliceType=" + fromSliceType + " kpiSliceType=" + toSliceType);
	}
	
	/**
	 * Treats the last two digits as minutes and floors them to a multiple of mod. For example,
	 * 201910091047 with mod 15 gives 201910091000 + 45 = 201910091045.
	 */
	private long convertSliceTimeM2M(long sliceTime, long mod) {
		long h = (sliceTime / 100) * 100;
		long m = (sliceTime % 100 / mod) * mod;
		return h + m;
	}
	/**
	 * Drops the two minute digits, so 201910091047 becomes 2019100910.
	 */
	private long convertSliceTimeM2H(long sliceTime) {
		long h = (sliceTime / 100);
		return h;
	}
	
	/**
	 * 从counterEntity中获取结果
	 * @param idx
	 * @return
	 * @throws AppException
	 */
	protected Object getCountValue(int idx) throws AppException {
		return kpiEntity.getCounts()[idx];
	}

	/**
	 * 从counterEntity中获取long的结果
	 * @param idx
	 * @return
	 * @throws AppException
	 */
	protected long getCountLongValue(int idx) throws AppException {
		// These getters cast without converting. The stored object must be exactly that type, or a
		// ClassCastException follows. A null value throws on unboxing.
		return (Long)kpiEntity.getCounts()[idx];
	}

	/**
	 * 从counterEntity中获取int的结果
	 * @param idx
	 * @return
	 * @throws AppException
	 */
	protected int getCountIntValue(int idx) throws AppException {
		return (Integer)kpiEntity.getCounts()[idx];
	}
	
	/**
	 * 从counterEntity中获取double的结果
	 * @param idx
	 * @return
	 * @throws AppException
	 */
	protected double getCountDoubleValue(int idx) throws AppException {
		return (Double)kpiEntity.getCounts()[idx];
	}
	/**
	 * 从counterEntity中获取String的结果
	 * @param idx
	 * @return
	 * @throws AppException
	 */
	protected String getCountStringValue(int idx) throws AppException {
		return (String)kpiEntity.getCounts()[idx];
	}
	/**
	 * 设置保存long值的结果数据
	 * @param idx
	 * @param vlaue
	 * @throws AppException
	 */
	protected void setCountValue(int idx,long vlaue) throws AppException {
		// Each setter overload autoboxes to Long, Integer, Double or String. A later typed getter
		// must match the overload used here.
		kpiEntity.getCounts()[idx] = vlaue;
	}
	/**
	 * 设置保存int值的结果数据
	 * @param idx
	 * @param vlaue
	 * @throws AppException
	 */
	protected void setCountValue(int idx,int vlaue) throws AppException {
		kpiEntity.getCounts()[idx] = vlaue;
	}
	/**
	 * 设置保存double值的结果数据
	 * @param idx
	 * @param vlaue
	 * @throws AppException
	 */
	protected void setCountValue(int idx,double vlaue) throws AppException {
		kpiEntity.getCounts()[idx] = vlaue;
	}
	/**
	 * 设置保存String值的结果数据
	 * @param idx
	 * @param vlaue
	 * @throws AppException
	 */
	protected void setCountValue(int idx,String vlaue) throws AppException {
		kpiEntity.getCounts()[idx] = vlaue;
	}
}
