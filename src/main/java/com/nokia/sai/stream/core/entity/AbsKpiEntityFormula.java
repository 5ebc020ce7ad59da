/*
 * A KPI entity that is itself a CounterEntity and fills its dims, counts and slice time from a
 * source CounterEntity through a linked AbsCopyFunction. setCopyFunction links the two objects
 * both ways. counterKpiMapping then runs the mapper, and the mapper's helpers call back into
 * copyDim, copyTimeDim and copyCount here. Time conversion floors a counter's slice time to a
 * coarser KPI granularity. Typed getters and setters give formulas indexed access to the counts
 * array.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

public abstract class AbsKpiEntityFormula extends CounterEntity implements IKpiEntityFormula {
	private static final long serialVersionUID = 1L;
	protected static final AppLogger logger = AppLoggerFactory.getLogger(AbsKpiEntityFormula.class);
	/**
	 * Being transient, it is not serialized, so a deserialized instance has no mapper until
	 * setCopyFunction is called again.
	 */
	private transient AbsCopyFunction copyFunction;
	
	public AbsCopyFunction getCopyFunction() {
		return copyFunction;
	}

	public void setCopyFunction(AbsCopyFunction copyFunction) {
		this.copyFunction = copyFunction;
		// The back-link lets the mapper's copy helpers write into this entity; a null argument
		// fails here.
		this.copyFunction.setAbsKpiEntityFormula(this);
	}

	/**
	 * Copy维度
	 */
	protected void copyDim(int counterIndex, int kpiIndex, CounterEntity counter) throws AppException {
		// Copies the reference only; both dims arrays must be allocated and both indexes in range.
		this.getDims()[kpiIndex] = counter.getDims()[counterIndex];
	}

	/**
	 * Copy时间维度，按KPI粒度换算
	 */
	protected void copyTimeDim(int counterIndex, int kpiIndex, CounterEntity counter, String kpiSliceType) throws AppException {
		// The slice time and type come from the counter's slice fields, and this entity's slice
		// type is replaced by the KPI type.
		long sliceTime = counter.getSliceTime();
		sliceTime = convertSliceTime(counter.getSliceType(), kpiSliceType, sliceTime);
		this.setSliceType(kpiSliceType);
		this.setSliceTime(sliceTime);
	}

	/**
	 * Copy计数器
	 */
	protected void copyCount(int counterIndex, int kpiIndex, CounterEntity counter) throws AppException {
		Object value = counter.getCounts()[counterIndex];
		this.getCounts()[kpiIndex] = value;
	}
	
	private long convertSliceTime(String counterSliceType, String kpiSliceType, long sliceTime) throws AppException {
		// The same granularity returns the time unchanged. Otherwise only coarsening pairs are
		// handled: 1 to 5, Q, F or H; 5 to Q, F or H; Q to F or H; F to H. Any other pair, such as
		// H to Q, falls through to the AppException.
		if(counterSliceType.equals(kpiSliceType)) return sliceTime;
		if("1".equals(counterSliceType)) {
			if("5".equals(kpiSliceType)) {
				return convertSliceTimeM2M(sliceTime, 5);
			} else if("Q".equals(kpiSliceType)) {
				return convertSliceTimeM2M(sliceTime, 15);
			} else if("F".equals(kpiSliceType)) {
				return convertSliceTimeM2M(sliceTime, 30);
			} else if("H".equals(kpiSliceType)) {
				return convertSliceTimeM2H(sliceTime);
			}
		}
		if("5".equals(counterSliceType)) {
			if("Q".equals(kpiSliceType)) {
				return convertSliceTimeM2M(sliceTime, 15);
			} else if("F".equals(kpiSliceType)) {
				return convertSliceTimeM2M(sliceTime, 30);
			} else if("H".equals(kpiSliceType)) {
				return convertSliceTimeM2H(sliceTime);
			}
		}
		if("Q".equals(counterSliceType)) {
			if("F".equals(kpiSliceType)) {
				return convertSliceTimeM2M(sliceTime, 30);
			} else if("H".equals(kpiSliceType)) {
				return convertSliceTimeM2H(sliceTime);
			}
		}
		if("F".equals(counterSliceType)) {
			if("H".equals(kpiSliceType)) {
				return convertSliceTimeM2H(sliceTime);
			}
		}
		throw new AppException("counterSliceType mast in {5,Q,F}, kpiSliceType mast in {Q,F,H}->counterSliceType=" + counterSliceType + " kpiSliceType=" + kpiSliceType);
	}
	
	private long convertSliceTimeM2M(long sliceTime, long mod) {
		// The last two decimal digits are minutes: for 1237 with mod 15, h = 1200 and m = (37 /
		// 15) * 15 = 30, giving 1230.
		long h = (sliceTime /100)*100;
		long m = ((sliceTime%100)/mod)*mod;
		return h+m;
	}

	private long convertSliceTimeM2H(long sliceTime) {
		// Drops the two minute digits, so 1237 becomes 12 and the result has two fewer digits than
		// the input.
		long h = (sliceTime /100);
		return h;
	}
	
	protected Object getCountValue(int index) throws AppException {
		return this.getCounts()[index];
	}
	
	protected long getCountLongValue(int index) throws AppException  {
		try {
			// An unboxing cast: a null slot, a value of another boxed type such as Integer, or an
			// index out of range throws, and the exception is rethrown as AppException naming the
			// counter code.
			return (Long)this.getCounts()[index];
		} catch(Exception e) {
			throw new AppException("Kpi formula dataType exchange error ! code = " + getCounterCodeByIndex(index), e);
		}
	}
	
	protected int getCountIntValue(int index) throws AppException  {
		try {
			return (Integer)this.getCounts()[index];
		} catch(Exception e) {
			throw new AppException("Kpi formula dataType exchange error ! code = " + getCounterCodeByIndex(index), e);
		}
	}

	protected double getCountDoubleValue(int index) throws AppException  {
		try {
			return (Double)this.getCounts()[index];
		} catch(Exception e) {
			throw new AppException("Kpi formula dataType exchange error ! code = " + getCounterCodeByIndex(index), e);
		}
	}
	
	protected String getCountStringValue(int index) throws AppException {
		// Unlike the numeric getters, a non-String value throws ClassCastException without
		// wrapping; a null slot returns null.
		return (String)this.getCounts()[index];
	}

	protected void setCountValue(int index, long value) throws AppException {
		// The value is stored boxed (Long here, Integer and Double in the overloads below), so it
		// must be read back with the matching typed getter.
		this.getCounts()[index] = value;
	}

	protected void setCountValue(int index, int value) throws AppException {
		this.getCounts()[index] = value;
	}

	protected void setCountValue(int index, double value) throws AppException {
		this.getCounts()[index] = value;
	}

	protected void setCountValue(int index, String value) throws AppException {
		this.getCounts()[index] = value;
	}

	public void counterKpiMapping(CounterEntity counterEntity) throws AppException {
		// setCopyFunction must be called first, or copyFunction is null here.
		copyFunction.counterKpiMapping(counterEntity);
	}
}
