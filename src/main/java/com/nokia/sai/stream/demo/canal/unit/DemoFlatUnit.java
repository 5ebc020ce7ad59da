/*
 * Fans one input out into a list of five new, empty QueueEntity objects. The input is cast, but
 * none of its contents are copied into them.
 */
package com.nokia.sai.stream.demo.canal.unit;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.FlatUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DemoFlatUnit extends FlatUnit {
	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(DemoFlatUnit.class);

	@Override
	public void init() throws AppException  {
		
	}

	@Override
	public void prepare() throws AppException  {
		
	}

	@Override
	public Collection<?> execute(Object data) {
		List<QueueEntity> list = new ArrayList<QueueEntity>();
		QueueEntity tmp;
		try {
			// A non-QueueEntity input fails this cast before any entity is added, so the error is
			// logged and an empty list is returned.
			QueueEntity queueEntity = (QueueEntity)data;
			for (int i=0;i<5;i++) {
				tmp = new QueueEntity();
				list.add(tmp);
			}
		} catch (Exception e) {
			logger.error("DemoFlatUnit excute error ! ",e);
		}
		return list;
	}	
}
