/*
 * Reads the field at the "attrName" position of the entity's split data. When that field equals
 * "xxx", "yyy" or "zzz", ignoring case, it sets the service name to that literal, so later stages
 * see the entity under a different service. Any other value leaves the entity unchanged.
 */
package com.nokia.sai.stream.demo.canal.converter;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

public class InputerConverterDemo extends BaseConverter {
	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(InputerConverterDemo.class);

	@Override
	public void init() throws AppException {

	}

	@Override
	public void prepare() throws AppException {

	}

	@Override
	public Object convert(Object data) {
		// 获取QueueEntity实体
		QueueEntity entity = (QueueEntity) data;
		int index = 0;
		try {
			// 获取指定字段在数组中的位置
			index = StaticGlobalControl.getName2Index(entity.getServiceName(), "attrName");
		} catch (Exception e) {
			// The failure is only printed, so index stays 0 and the first field is examined
			// instead.
			e.printStackTrace();
		}
		// 映射字段数组List
		String arr[] = entity.getDataSplit();
		// 获取具体的字段取值
		String field = arr[index];
		// 过滤仅且表服务名称下的字段数据
		if (field != null && "xxx".equalsIgnoreCase(field)) {
			// 覆盖服务
			entity.setServiceName("xxx");// 服务自定义
			// 依据实际需求设置更多属性。。
		}
		// 过滤仅且表服务名称下的字段数据
		if (field != null && "yyy".equalsIgnoreCase(field)) {
			// 覆盖服务
			entity.setServiceName("yyy");// 服务自定义
			// 依据实际需求设置更多属性。。
		}
		// 过滤仅且表服务名称下的字段数据
		if (field != null && "zzz".equalsIgnoreCase(field)) {
			// 覆盖服务
			entity.setServiceName("zzz");// 服务自定义
			// 依据实际需求设置更多属性。。
		}
		// The entity is returned in every case. At most one rename applies, since the field can
		// match only one of the three literals.
		return entity;
	}
}
