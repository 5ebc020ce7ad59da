/*
 * Passes an entity only when its service name and dispatcher name equal "serviceName" and
 * "dispathName" (ignoring case) and its "attrName" field equals "xyz". Every other entity is
 * rejected. Calling equalsIgnoreCase on the literal makes a null name simply fail the test.
 */
package com.nokia.sai.stream.demo.canal.filter;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.filter.BaseFilter;

public class FilterDemo extends BaseFilter {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws AppException {

	}

	@Override
	public void prepare() throws AppException {

	}

	@Override
	public boolean filter(Object data) {
		QueueEntity entity = (QueueEntity) data;
		// 获取报文解析服务名称
		String serviceName = entity.getServiceName();
		// 获取最后一次调整的输出名称
		String dispathName = entity.getDispatherName();
		// 过滤仅且表服务名称下的字段数据
		if ("serviceName".equalsIgnoreCase(serviceName) && "dispathName".equalsIgnoreCase(dispathName)) {
			int index = 0;
			try {
				// 获取指定字段在数组中的位置
				index = StaticGlobalControl.getName2Index(serviceName, "attrName");
			} catch (Exception e) {
				// If the lookup throws, index stays 0 and field 0 decides the result.
				e.printStackTrace();
			}
			// 映射字段数组List
			String attrX = entity.getDataSplit()[index];
			// 判断字段数据是否指定数据
			return ("xyz".equalsIgnoreCase(attrX));
		}
		return false;
	}
}
