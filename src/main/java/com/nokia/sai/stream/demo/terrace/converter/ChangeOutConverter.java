/*
 * Rewrites outputs whose business code equals "destCode", ignoring case. It splits the raw data on
 * the column separator, drops the value at position 12 and joins the rest back. Other outputs pass
 * through unchanged.
 */
package com.nokia.sai.stream.demo.terrace.converter;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

public class ChangeOutConverter extends BaseConverter {
	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(ChangeOutConverter.class);

	@Override
	public Object convert(Object data) {
		InOutEntity outputEntity = (InOutEntity) data;
		// 获取输出的具体业务标签
		String bizCode = outputEntity.getBizCode();
		// 条件判断输出的字段
		if (bizCode.equalsIgnoreCase("destCode")) {
			// 获取字符buffer连接器
			StringBuilder sb = Constants.getLocalStringBuilder();
			// rawoutput原始报文输出
			String outStr = outputEntity.getData();
			// 依据列分隔符切分为数组
			String[] arr = StringUtil.split(outStr, "列分隔符");
			// 指定移除原始报文输出的某一个位置的字段
			for (int i = 0; i < arr.length; i++) {
				// 排除某一个字段
				if (i != 12) {
					// Only the value is skipped, not its separator, so the column count stays the
					// same. For 14 fields a..n, the result ends "l", separator, separator, "n",
					// leaving position 12 empty. Data with 12 or fewer fields loses nothing.
					sb.append(arr[i]);
				}
				// 在数组长度内，增加字段的分隔符号
				if (i != arr.length - 1) {
					// No separator is added after the last field.
					sb.append("列分隔符");
				}
			}
			// 设置新的输出数据
			outputEntity.setData(sb.toString());
		}
		return outputEntity;
	}

	@Override
	public void init() throws AppException {

	}

	@Override
	public void prepare() throws AppException {

	}

	public static void main(String[] args) throws AppException {

	}
}
