/*
 * Replaces the MSISDN field of a split record with the record's IMSI value. It finds both
 * positions through the name-to-index map held by the superclass. Any failure is logged and the
 * same object is returned as it stands.
 */
package com.nokia.sai.stream.demo.canal.pretreat;

import com.nokia.sai.stream.access.abs.PretreatServiceAbs;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.Map;

public class HttpPretreatService extends PretreatServiceAbs {
	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(HttpPretreatService.class);

	/**
	 * These are instance fields rewritten on every call, so all calls on one instance share them.
	 */
	private int msisdnIndex;
	private int imsiIndex;

	@Override
	public <T> T pretreat(T t) throws AppException {
		try {
			QueueEntity queueE = (QueueEntity) t;
			String[] attr = queueE.getDataSplit();
			// HTTP config attr name/index map
			Map<String, Integer> indexMap = super.getMap();
			// A missing key yields null, and unboxing it to int throws. The catch below logs that,
			// and the record passes on unchanged.
			msisdnIndex = indexMap.get("MSISDN");
			imsiIndex = indexMap.get("IMSI");
			// process change
			if (attr[msisdnIndex] != null) {
				// replace msisdn with imsi
				attr[msisdnIndex] = attr[imsiIndex];
			}
		} catch (Exception e) {
			logger.error("pretreat error : ", e);
		}
		return t;
	}
}
