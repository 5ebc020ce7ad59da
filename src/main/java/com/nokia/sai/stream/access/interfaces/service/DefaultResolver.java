/*
 * Splits a text message into a header and a body at the first head separator, can split the body
 * into records, and checks headers against a header-to-business-code map. The three-argument
 * readStringList reuses readString, so it shares its null and error rules.
 */
package com.nokia.sai.stream.access.interfaces.service;

import com.nokia.sai.stream.access.interfaces.IResolver;
import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DefaultResolver implements IResolver {

	protected Map<String,String> header2BizCodeMap = null;

	public DefaultResolver(Map<String,String> header2BizCodeMap) {
		this.header2BizCodeMap = header2BizCodeMap;
	}
	public boolean filter(KeyValueEntity<String, String> keyValueEntity) {
		// A null entity throws NullPointerException here; callers pass only non-null results of
		// readString.
		if(header2BizCodeMap.containsKey(keyValueEntity.getKey())){
			return true;
		}
		return false;
	}

	public KeyValueEntity<String,String> readString(String input , String headSeparator) throws AppException{
		// A null input or a null separator gives null rather than an error.
		if (null != input && (null != headSeparator)){
			// Only the first occurrence counts: for input "A|x|y" and separator "|" the key is "A"
			// and the value is "x|y".
			int keyIndex = input.indexOf(headSeparator);
			if (keyIndex == -1) {
				throw new AppException("DefaultResolver readString:" + input + " error,can not find headSeparator:" + headSeparator);
			}
			String key = input.substring(0, keyIndex);
			String value = input.substring(keyIndex + headSeparator.length());
			return new KeyValueEntity<String,String>(key, value);

		} else {
			return null;
		}
	}
	public KeyValueEntity<String,List<String>> readStringList(String input,String headSeparator , String lineSepatator) throws AppException{
		// A null line separator returns null before the message is even parsed.
		if(lineSepatator == null){
			return null;
		}
		KeyValueEntity<String,String> tmp = readString( input, headSeparator);
		if (tmp == null) {
			return null;
		}
		String[] value = StringUtil.split(tmp.getValue(), lineSepatator);
		// Arrays.asList gives a fixed-size list backed by the split array, so callers cannot add
		// or remove records.
		return new KeyValueEntity<String,List<String>>(tmp.getKey(), Arrays.asList(value));
	}
	public List<String> readStringList(String input /*message*/,String lineSepatator) throws AppException{
		if(lineSepatator == null){
			return null;
		}
		String[] value = StringUtil.split(input, lineSepatator);
		return Arrays.asList(value);
	}
}
