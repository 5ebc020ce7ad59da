/*
 * Holds one aggregated record as two positional arrays, dims and counts, sized and indexed by
 * metadata looked up by the runtime class name in MetaDataResource. aggr folds another record's
 * counts into this one slot by slot, using each slot's CountAggrEntity to sum, replace, keep the
 * higher or lower value, or merge distinct-count estimators. cardinalitySelf turns distinct-count
 * slots into estimators so they can be merged. toString writes the slice time into its dim slot,
 * then renders dims and counts as one delimited line. Equality and hashing use dims only, so
 * records with the same dimensions match regardless of their counts.
 */
package com.nokia.sai.stream.core.entity;

import com.clearspring.analytics.stream.cardinality.AdaptiveCounting;
import com.clearspring.analytics.stream.cardinality.CardinalityMergeException;
import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.clearspring.analytics.stream.cardinality.ICardinality;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.ICounter;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterOutEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterResourceEntity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class CounterEntity extends SliceData implements ICounter {

	private static final long serialVersionUID = -2792203248379524110L;
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(CounterEntity.class);
	
	/**
	 * Positions come from the metadata's dim index map; one slot holds the slice time.
	 */
	private Object[] dims;
	private Object[] counts;
	
	/**
	 * Transient, so it is null after deserialization and restoreResource fetches it again by class
	 * name. Each concrete subclass needs its own entry in the metadata map, or the constructor
	 * throws NullPointerException.
	 */
	private transient MetaCounterResourceEntity metaResource = MetaDataResource.getMetaCounterResourceMap().get(this.getClass().getName());
	/**
	 * Also transient, and restoreResource does not refill these maps; on a deserialized object the
	 * string-keyed accessors and getCounterCodeByIndex throw NullPointerException.
	 */
	private transient Map<String, Integer> dimIndexMap;
	private transient Map<String, Integer> counterIndexMap;
	
	/**
	 * Per-thread scratch buffer that toString uses to build the decimal pattern, so concurrent
	 * calls on different threads do not share it.
	 */
	private static ThreadLocal<StringBuilder> localBuilder = new ThreadLocal<StringBuilder>() {
		@Override
		protected synchronized StringBuilder initialValue() {
			return new StringBuilder(16);
		}
	}; 
	
	/**
	 * Allocates both arrays at the lengths the metadata gives and caches its name-to-index maps;
	 * every slot starts null.
	 */
	public CounterEntity() {
		dims = new Object[metaResource.getDimArrLength()];
		counts = new Object[metaResource.getCountArrLength()];
		
		dimIndexMap = metaResource.getDimIndexMap();
		counterIndexMap = metaResource.getCountIndexMap();
	}

	/**
	 * Fetches the metadata again only when it is missing, so repeated calls just do a null check.
	 */
	public void restoreResource() {
		if(this.metaResource == null) {
			this.metaResource = MetaDataResource.getMetaCounterResourceMap().get(this.getClass().getName());
		}
	}
	
	/**
	 * Copies the inherited slice time into the dim slot the metadata names, so dims and the
	 * rendered line carry it.
	 */
	public void restoreSliceTime2Dims() {
		if(this.metaResource == null) {
			restoreResource();
		}
		addDim(this.metaResource.getSliceTimeIndex(), getSliceTime());
	}
	
	@Override
	public void addDim(int key, Object value) {
		dims[key] = value;
	}
	
	/**
	 * An unknown name makes the map return null, and unboxing it throws NullPointerException.
	 */
	public void addDim(String key, Object value) {
		dims[dimIndexMap.get(key)] = value;
	}
	
	@Override
	public void addCount(int key, Object value) {
		counts[key] = value;
	}
	
	public void addCount(String key, Object value) {
		counts[counterIndexMap.get(key)] = value;
	}
	
	public Object getDim(String key) {
		return dims[dimIndexMap.get(key)];
	}
	
	public Object getCount(String key) {
		return counts[counterIndexMap.get(key)];
	}

	/**
	 * A null incoming value leaves a slot alone, and a null current value simply takes the
	 * incoming one, whatever the aggregation type. Both records are expected to share the same
	 * metadata layout.
	 */
	@Override
	public void aggr(CounterEntity counter) {
		if(counter == null) {
			return;
		}
		restoreResource();
		CountAggrEntity[] counterAggrs = this.metaResource.getCountAggrs();
		for (int i = 0; i < counter.getCounts().length; i++) {
			try {
				Object oldValue = getCounts()[i];
				Object newValue = counter.getCounts()[i];
				
				if(newValue != null) {
					if(oldValue == null) {
						getCounts()[i] = newValue;
					} else {
						short aggrType = counterAggrs[i].getAggrType();
						short dataType = counterAggrs[i].getDataType();
						// Example: a LONG slot holding 5 merged with 7 becomes 12. The casts
						// require the stored objects to match dataType exactly; an Integer in a
						// LONG slot throws ClassCastException, which is logged.
						if(aggrType == 2 || aggrType <= 0) {  // add the new value to the old one
							if(dataType == CountAggrEntity.LONG) {
								Long v = (Long) oldValue;
								v = v + (Long) newValue;
								getCounts()[i] = v;
							} else if(dataType == CountAggrEntity.DOUBLE) {
								Double v = (Double) oldValue;
								v = v + (Double) newValue;
								getCounts()[i] = v;
							} else if(dataType == CountAggrEntity.INTEGER) {
								Integer v = (Integer) oldValue;
								v += (Integer) newValue;
								getCounts()[i] = v;
							} else if(dataType == CountAggrEntity.FLOAT) {
								Float v = (Float) oldValue;
								v = v + (Float) newValue;
								getCounts()[i] = v;
							}
						} else {  // Modify value
							// Of the remaining types, 3 overwrites with the incoming value. Any
							// type other than 3, 5, 6 and 11 leaves the old value as it is.
							if(aggrType == 3) { // take the newest value
								counts[i] = newValue;
							} else if(aggrType == 5) { // HIGHER
								if(dataType == CountAggrEntity.LONG) {
									if((Long) newValue > (Long) oldValue) {
										counts[i] = newValue;
									}
								} else if(dataType == CountAggrEntity.DOUBLE) {
									if((Double) newValue > (Double) oldValue) {
										counts[i] = newValue;
									}
								} else if(dataType == CountAggrEntity.INTEGER) {
									if((Integer) newValue > (Integer) oldValue) {
										counts[i] = newValue;
									}
								} else if(dataType == CountAggrEntity.FLOAT) {
									if((Float) newValue > (Float) oldValue) {
										counts[i] = newValue;
									}
								} else {
									// For other data types the values are compared by their
									// toString text, so "9" counts as higher than "10".
									if(newValue.toString().compareTo(oldValue.toString()) > 0) {
										counts[i] = newValue;
									}
								}
							} else if(aggrType == 6) { // LOWER
								if(dataType == CountAggrEntity.LONG) {
									if((Long) newValue < (Long) oldValue) {
										counts[i] = newValue;
									}
								} else if(dataType == CountAggrEntity.DOUBLE) {
									if((Double) newValue < (Double) oldValue) {
										counts[i] = newValue;
									}
								} else if(dataType == CountAggrEntity.INTEGER) {
									if((Integer) newValue < (Integer) oldValue) {
										counts[i] = newValue;
									}
								} else if(dataType == CountAggrEntity.FLOAT) {
									if((Float) newValue < (Float) oldValue) {
										counts[i] = newValue;
									}
								} else {
									if(newValue.toString().compareTo(oldValue.toString()) < 0) {
										counts[i] = newValue;
									}
								}
							} else if(aggrType == 11) { // DISTINCT_COUNT
								// An incoming estimator is merged, which needs both sides to be
								// DecoratorCardinality (see cardinalitySelf). A raw incoming value
								// is instead offered into the current slot, which must already
								// hold an ICardinality.
								if(counter.getCounts()[i] instanceof ICardinality) {
									counts[i] = ((ICardinality)counts[i]).merge((ICardinality)counter.getCounts()[i]);	
								} else {
									((ICardinality)counts[i]).offer(counter.getCounts()[i]);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Errors are logged per slot and the loop carries on, so the remaining slots are
				// still merged.
				String key = getCounterCodeByIndex(i);
				StringBuilder sb = Constants.getLocalStringBuilder();
				sb.append("CounterEntity aggr error ! counter = ").append(counter.getClass().getSimpleName());
				sb.append(", attrName = ").append(key);
				sb.append(", aggrType = ").append(counterAggrs[i].getAggrType());
				sb.append(", dataType = ").append(counterAggrs[i].getDataType());
				sb.append(", oldValue = " + getCounts()[i]).append(", oldValueDataType = " + getCounts()[i].getClass().getSimpleName());
				sb.append(", newValue = ").append(counter.getCounts()[i]).append(", newValueDataType = " + counter.getCounts()[i].getClass().getSimpleName());
				sb.append("; ");
				logger.error(sb.toString(), e);
			}
		}
	}
	
	/**
	 * Looks up the counter code mapped to the given index.
	 * @param i
	 * @return counter code
	 */
	protected String getCounterCodeByIndex(int i) {
		// Linear reverse lookup over the name-to-index map; it returns null when no name maps to
		// i.
		String code = null;
		Iterator<Map.Entry<String, Integer>> it = counterIndexMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Integer> entry = it.next();
			Integer value = entry.getValue();
			if(i == value) {
				code = entry.getKey();
				break;
			}
		}
		return code;
	}
	
	// distinctCount
	private ICardinality initDistinctCountValue() {
		// Fixed at algorithm 2, which selects HyperLogLog with precision 12; the AdaptiveCounting
		// branch runs only if the value is set to 1. Both are wrapped in DecoratorCardinality so
		// that its merge accepts them.
		int algorithm = 2;   //default HyperLogLog 
		int precision = 12;
		ICardinality cardinality = null;
		if(algorithm == 1) {
			cardinality = new DecoratorCardinality(new AdaptiveCounting(precision));
		} else {
			cardinality = new DecoratorCardinality(new HyperLogLog(precision));
		}
		return cardinality;
	}
	
	/**
	 * Replaces each distinct-count slot that holds a raw value with an estimator seeded with that
	 * value, so later aggr calls can merge. A null slot becomes an empty string first and is
	 * counted as one value. Slots already holding an ICardinality are skipped, so repeated calls
	 * change nothing. It reads metaResource directly, so a deserialized object needs
	 * restoreResource first.
	 */
	public void cardinalitySelf() {
		CountAggrEntity[] counterAggrs = this.metaResource.getCountAggrs();
		for (int i = 0; i < counterAggrs.length; i++) {
			if(counterAggrs[i].getAggrType() == 11) {
				if(counts[i] == null){
					counts[i] = "";
				}
				if(!(counts[i] instanceof ICardinality)) {
					ICardinality cardinality = initDistinctCountValue();
					cardinality.offer(counts[i]);
					counts[i] = cardinality;
				}
			}
		}
	}
	
	/**
	 * Built from dims only, which keeps it consistent with equals; counts never affect it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(dims);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CounterEntity other = (CounterEntity) obj;
		if (!Arrays.equals(dims, other.dims))
			return false;
		return true;
	}

	/**
	 * Writes each dim followed by colSplitChar, then the counts separated by colSplitChar with
	 * none after the last, then lineSplitChar. Example: dims [a, null], counts [3, 1.256],
	 * nullCharReplace "-", "," and "\n", isDecimals true, decimalsDigit 2 gives "a,-,3,1.26\n".
	 * Any exception is logged and null is returned.
	 */
	@Override
	public String toString(MetaCounterOutEntity counterOutEntity, String colSplitChar,
			String lineSplitChar, String nullCharReplace, NumberFormat decimalsDigitNumberFormat,
			boolean isDecimals,int decimalsDigit) {
		
		try {
			StringBuilder sb =  Constants.getLocalStringBuilder();
			
			// Writes into dims, so rendering also stores the slice time in the record itself.
			restoreSliceTime2Dims();   // set sliceTime to dims
			
			for (int i=0; i<dims.length; i++) {
				Object value = dims[i];
				sb.append(value==null? nullCharReplace : value);
				sb.append(colSplitChar);  
			}
			int listSize = counts.length;
			StringBuilder _tmpsb =  localBuilder.get();
			_tmpsb.setLength(0);
			
			for(int i=0;i<listSize;i++) {
				Object value = counts[i];
				// Distinct-count slots print the estimate; a raw value that is not an estimator
				// prints as 1, and null prints nullCharReplace.
				if(this.metaResource.getCountAggrs()[i].getAggrType() == 11) {  // distinctCount
					String distinctVal = nullCharReplace;
					if(value != null) {
						if(value instanceof ICardinality) {
							distinctVal = String.valueOf(((ICardinality)value).cardinality());
						} else {
							distinctVal = String.valueOf(1); 
						}
					}
					sb.append(distinctVal);
				} else {
					// With isDecimals false, only Double values go through the given NumberFormat.
					// With true, a pattern of "0." plus decimalsDigit zeros is built on each call
					// (3 gives "0.000") and rounds half up. Other numeric types print through
					// their own toString.
					if(!isDecimals) {
						if(value instanceof Double){
							value = decimalsDigitNumberFormat.format(value);
						}
					} else {
						if(value instanceof Double){
							_tmpsb.setLength(0);
							_tmpsb.append("0.");
							for (int j=0;j<decimalsDigit;j++) {
								_tmpsb.append("0");
							}
							DecimalFormat  df= new DecimalFormat(_tmpsb.toString());
							df.setRoundingMode(RoundingMode.HALF_UP);
							value = df.format(value);
						}
					}
					// A value whose text is "null" in any letter case is also replaced.
					sb.append((value==null||"null".equalsIgnoreCase(value.toString()))? nullCharReplace : value);
				}
				if(i<listSize-1) {
					sb.append(colSplitChar);
				}
			}
			sb.append(lineSplitChar);
			return sb.toString();
		} catch (Exception e) {
			logger.error("CounterEntity toString error ! className = " + this.getClass().getSimpleName(), e);
		}
		return null;
	}

	/**
	 * The copy gets a fresh counts array holding the same element references. Assigning a slot on
	 * one object does not touch the other, but mutable elements such as estimators stay shared.
	 * Returns null if cloning fails.
	 */
	public CounterEntity cloneCounter() {
		try {
			CounterEntity cloneCounter = (CounterEntity) clone();
			
			// clone counters
			int attrLen = cloneCounter.counts.length;
			Object[] newAttrs = new Object[attrLen];
			for (int i = 0; i < attrLen; i++) {
				newAttrs[i] = this.counts[i];
			}
			cloneCounter.counts = newAttrs;
			
			return cloneCounter;
		} catch (Exception e) {
			logger.error("CounterEntity cloneCounter error! ", e);
		}
		return null;
	}
	
	public MetaCounterResourceEntity getMetaResource() {
		return metaResource;
	}

	public void setMetaResource(MetaCounterResourceEntity metaResource) {
		this.metaResource = metaResource;
	}

	/**
	 * Returns the live array, so changes made through it alter this record and its equality.
	 */
	public  Object[] getDims() {
		return dims;
	}

	public  void setDims(Object[] dims) {
		this.dims = dims;
	}

	public Object[] getCounts() {
		return counts;
	}
	
	public void setCounts(Object[] counts) {
		this.counts = counts;
	}
	
	/**
	 * Merges two AdaptiveCounting estimators of five distinct strings each and prints the merged
	 * estimate.
	 */
	public static void main(String[] args) throws CardinalityMergeException {
		ICardinality cardinality = new DecoratorCardinality(new AdaptiveCounting(12));
		
		ICardinality cardinality2 = new DecoratorCardinality(new AdaptiveCounting(12));
		
		cardinality.offer("11");
		cardinality.offer("12");
		cardinality.offer("13");
		cardinality.offer("14");
		cardinality.offer("15");
		
		cardinality2.offer("21");
		cardinality2.offer("22");
		cardinality2.offer("23");
		cardinality2.offer("24");
		cardinality2.offer("25");
		
		cardinality = cardinality.merge(cardinality2);
		 
		System.out.println(cardinality.cardinality());
		
	}
	
}
