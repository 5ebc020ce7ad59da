/*
 * Builds an XML-style text message from a MessageEntity's map, one element per known key in a
 * fixed order. The slice time is reformatted from a compact digit string to a dashed date-time.
 * Other values are appended unchanged, so a missing key yields the text null inside its element.
 */
package com.nokia.sai.stream.inout.service;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class KafkaMessageService {
	/**
	 * The logger is registered under KafkaProducer's class, not this one.
	 */
	private final AppLogger logger = AppLoggerFactory.getLogger(KafkaProducer.class);
	/**
	 * descFormat prints yyyy-MM-dd HH:mm:ss and srcFormat parses yyyyMMddHHmmss; both are
	 * SimpleDateFormat objects held by this instance and reused on every call.
	 */
	private SimpleDateFormat descFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat srcFormat=new SimpleDateFormat("yyyyMMddHHmmss");
	public String getMessage(MessageEntity messageEntity) {
		StringBuilder sb=Constants.getLocalStringBuilder();
		sb.append("<root>");
		sb.append("<ip>").append(messageEntity.getMessageMap().get("ip")).append("</ip>");
		sb.append("<fileSourceID>").append(messageEntity.getMessageMap().get("tableOid")).append("</fileSourceID>");
		sb.append("<fullName>").append(messageEntity.getMessageMap().get("fullName")).append("</fullName>");
		sb.append("<fileName>").append(messageEntity.getMessageMap().get("fileName")).append("</fileName>");
		sb.append("<sliceType>").append(messageEntity.getMessageMap().get("sliceType")).append("</sliceType>");
		sb.append("<fieldSeparator>").append(messageEntity.getMessageMap().get("fieldSeparator")).append("</fieldSeparator>");
		sb.append("<fileSize>").append(messageEntity.getMessageMap().get("fileSize")).append("</fileSize>");
		sb.append("<compressType>").append(messageEntity.getMessageMap().get("compressType")).append("</compressType>");
		sb.append("<fileType>").append(messageEntity.getMessageMap().get("fileType")).append("</fileType>");
		sb.append("<fieldWrapper>").append(messageEntity.getMessageMap().get("fieldWrapper")).append("</fieldWrapper>");
		sb.append("<code>").append(messageEntity.getMessageMap().get("code")).append("</code>");
		// If sliceTime cannot be parsed, the error is logged and the sliceTime element is left out
		// while the rest of the message is still built. A null sliceTime instead produces a
		// sliceTime element containing null.
		try{
			String descTime=dateFormat(messageEntity.getMessageMap().get("sliceTime"));
			sb.append("<sliceTime>").append(descTime).append("</sliceTime>");		
		}catch(ParseException e){
			logger.error("KafkaProducer dateFormat:" + messageEntity.getMessageMap().get("sliceTime"),e);
		}
		
		sb.append("<createTime>").append(messageEntity.getMessageMap().get("createTime")).append("</createTime>");
		sb.append("<rowNumber>").append(messageEntity.getMessageMap().get("rowNumber")).append("</rowNumber>");
		sb.append("</root>");
		return sb.toString();
	}
	/**
	 * Pads on the right with zeros to 14 characters before parsing. A 10-digit yyyyMMddHH value
	 * gets four zeros, so minutes and seconds become 00. A null input returns null.
	 */
	private String dateFormat(String srcTime) throws ParseException{
		if(srcTime==null){
			return null;
		}
		// Inputs of 14 or more characters are left as they are; a 12-digit input gets two zeros,
		// so its seconds become 00.
		for(int i=srcTime.length();i<14;i++){
			srcTime+="0";
		}
		return descFormat.format(srcFormat.parse(srcTime));
	}
}
