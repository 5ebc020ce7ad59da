/*
 * Maps an int key to a partition index, using a partition count fixed at construction and a
 * replaceable hash function.
 */
package com.nokia.sai.stream.core.support.kafka;

import com.nokia.sai.stream.core.framework.grouping.util.DataTiltHashCodeFunction;
import com.nokia.sai.stream.core.framework.grouping.util.DefaultDataTiltHashCodeFunction;

import java.io.Serializable;

public class KafkaPartitioner implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private DataTiltHashCodeFunction dataTiltHashCodeFunction = new DefaultDataTiltHashCodeFunction();
	
	public void setDataTiltHashCodeFunction(DataTiltHashCodeFunction dataTiltHashCodeFunction) {
		this.dataTiltHashCodeFunction = dataTiltHashCodeFunction;
	}

	private int partitionNum = 0;

	public KafkaPartitioner(int partitionNum) {
		this.partitionNum = partitionNum;
	}

	public int getPartitionId(int key) {
		if(partitionNum>0){
			// A count of 0 or less always gives partition 0; otherwise the key's absolute value is
			// rehashed and reduced modulo the count.
			return dataTiltHashCodeFunction.reHashCode(Math.abs(key), partitionNum) % partitionNum;
		}else{
			return 0;
		}
	}

	@Override
	public KafkaPartitioner clone() {
		return new KafkaPartitioner(partitionNum);
	}
}
