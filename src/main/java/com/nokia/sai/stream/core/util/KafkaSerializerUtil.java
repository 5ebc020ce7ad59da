/*
 * Turns a Kafka access entity into one line joined by "@" and back. The writer emits eight fields;
 * the reader splits into exactly eight with subStr2Array, so the trailing data may itself contain
 * "@". Other entity types give null. Unlike InOutSerializer, parse errors are not caught here and
 * reach the caller.
 */
package com.nokia.sai.stream.core.util;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.shuffle.entity.AbstractSerializeEntity;
import com.nokia.sai.stream.core.shuffle.entity.AccessKafkaSerializeEntity;

import java.util.Arrays;

public class KafkaSerializerUtil {
	
	public static String writeObject(AbstractSerializeEntity abstractSerializeEntity) {
		if (abstractSerializeEntity instanceof AccessKafkaSerializeEntity) {
			return kafkaSerialize2Str(abstractSerializeEntity);
		}
		return null;
	}

	public static String kafkaSerialize2Str(AbstractSerializeEntity abstractSerializeEntity) {
		AccessKafkaSerializeEntity kafkase = (AccessKafkaSerializeEntity) abstractSerializeEntity;
		StringBuilder sb = Constants.getLocalStringBuilder();
		
		// Field order: kafka, bizCode from verkey, dispatch name, slice time, service name, topic,
		// key, data; str2kafkaSerialize reads indexes 1 to 7 in this order.
		sb.append("kafka").append("@").append(kafkase.getVerkey().getBizCode()).append("@")
		.append(kafkase.getDispatchName()).append("@")
		.append(kafkase.getSliceTimeStr()).append("@")
		.append(kafkase.getServiceName()).append("@")
		.append(kafkase.getTopic()).append("@")
		.append(kafkase.getKey()).append("@")
		.append(kafkase.getData().toString());
		
		String result = sb.toString();
		// Clears the builder only after its contents are copied into result, leaving it empty for
		// its next use.
		sb.setLength(0);
		
		return result;
	}

	public static AbstractSerializeEntity readObject(String counterString) {
		
		String[] stringArray = subStr2Array(counterString, 8, "@");
		String classcode = stringArray[0];
		

		if (classcode.equals("kafka")) {
			return str2kafkaSerialize(stringArray);
		} 
		return null;
	}
	
	public static AbstractSerializeEntity str2kafkaSerialize(String[] stringArray) {
		// The first constructor argument is fixed at 0; bizCode comes from index 1.
		AccessKafkaSerializeEntity kafkase = new AccessKafkaSerializeEntity(0,stringArray[1]);

		kafkase.setDispatchName(stringArray[2]);
		kafkase.setSliceTimeStr(stringArray[3]);
		kafkase.setServiceName(stringArray[4]);
		kafkase.setTopic(stringArray[5]);
		// The key must be integer text, or Integer.valueOf throws NumberFormatException.
		kafkase.setData(Integer.valueOf(stringArray[6]),stringArray[7]);

		return kafkase;
	}

	public static void main(String[] args) {
		String str = "classCode@bizCode@dispatch@sliceTime@service@topic@key@data1@data2@data3";
		String [] dataArray = subStr2Array(str, 8, "@");
		System.err.println(Arrays.asList(dataArray));
	}
	
	// Splits into at most arrySize parts; the last part keeps the rest of the string, delimiters included.
	public static String[] subStr2Array(String str, int arrySize,String delimiter){
		int fromIndex = 0;
		String [] dataArray = new String[arrySize];
		for(int i =0;i < arrySize;i++){
			
			// Returns -1 when no delimiter remains after fromIndex.
			int index = str.indexOf(delimiter, fromIndex);
			if(i == arrySize - 1){
				dataArray[i] = str.substring(fromIndex);
			}else{
				// With index -1, substring throws StringIndexOutOfBoundsException, so input with
				// fewer than arrySize - 1 delimiters fails.
				dataArray[i] = str.substring(fromIndex,index);
			}
			
			// Adding 1 skips exactly one character, so the delimiter is assumed to be one
			// character long. In the main example, the first seven parts are single tokens and the
			// last is "data1@data2@data3".
			fromIndex = index + 1;
		}

		return dataArray;
	
	}
}
