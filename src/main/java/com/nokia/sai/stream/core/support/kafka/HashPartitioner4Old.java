package com.nokia.sai.stream.core.support.kafka;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import kafka.producer.Partitioner;
import kafka.utils.VerifiableProperties;

/**
 * Partitioner for the old producer API, which builds it through this VerifiableProperties
 * constructor; the properties are ignored.
 */
public class HashPartitioner4Old implements Partitioner {

	private final AppLogger logger = AppLoggerFactory.getLogger(HashPartitioner4Old.class);
	
	public HashPartitioner4Old(VerifiableProperties props) {
	}

	// The key is expected to already be the target partition number.
	@Override
	public int partition(Object key, int numPartitions) {
		// A null or non-Integer key fails this cast, and numPartitions is not consulted, so the
		// caller must keep the key within range.
		return (int) key;
	}
}
