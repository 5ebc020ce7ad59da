package com.nokia.sai.stream.access.interfaces;

import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;

import java.util.List;

/**
 * Splits raw slice messages into a head key and a body. The body can be split further into
 * fragments with a line separator.
 */
public interface IResolver{
	/**
	 * 按head分隔符拆分单条切片消息
	 * @param input
	 * @param headSeparator 分隔消息头body的分隔符
	 * @return
	 * @throws AppException
	 */
	public KeyValueEntity<String,String> readString(String input , String headSeparator)throws AppException;
	/**
	 * 按head分隔符拆分单条切片消息，并按lineSeparator拆分消息体body
	 * @param input
	 * @param headSeparator 分隔消息头body的分隔符
	 * @param lineSeparator 分隔消息体body碎片的分隔符
	 * @return
	 * @throws AppException
	 */	
	public KeyValueEntity<String,List<String>> readStringList(String input , String headSeparator,  String lineSeparator)throws AppException;
	
	/**
	 * 按lineSeparator拆分数据
	 * @param input
	 * @param lineSeparator 分隔消息体body碎片的分隔符
	 * @return
	 * @throws AppException
	 */	
	public List<String> readStringList(String input , String lineSeparator)throws AppException;
	
}
