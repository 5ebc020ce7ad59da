/*
 * Passes or drops output records by whether their service (biz code) and dispatch name pair is
 * listed in a configured set. setParams must run first: it parses entries of the form
 * service:dispatch separated by ';' into a nested map and sets the mode, IN or NOTIN. For each
 * record, filter calls transData to copy the two names from whichever known entity type it is into
 * instance fields, then checks them against the map. In IN mode listed pairs pass and the rest are
 * dropped; in NOTIN mode it is the reverse. A record of an unrecognised type is dropped in either
 * mode.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.entity.AccessEsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessFtpInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessLocalInOutEntity;
import com.nokia.sai.stream.core.entity.AccessSdtpInOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.filter.BaseFilter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.AccessKafkaSerializeEntity;
import com.nokia.sai.stream.core.shuffle.entity.KafkaSerializeEntity;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessDispatchOutputFilter extends BaseFilter {
	private static final long serialVersionUID = -7234311303709746483L;
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(AccessDispatchOutputFilter.class);
	
	/**
	 * Service name to its set of dispatch names; filter checks only key presence, so the stored
	 * Boolean values are not read.
	 */
	private Map<String, Map<String,Boolean>> bizFilterMap;
	
	/**
	 * Set by whichever recognised parameter setParams processes last; when both IN and NOTIN
	 * parameters are given, all their pairs share one map under that final mode.
	 */
	private boolean inMode = true;
	
	/**
	 * Written by transData for each record and read right after in filter, so they hold only the
	 * current record's names.
	 */
	private String serviceName = "";
	private String dispatchName = "";
	
	@Override
	public void init() throws AppException {
		logger.info("AccessDispatchOutputFilter init.");
		// bizFilterMap is created in setParams, so setParams has to be called before init.
		logger.info("AccessDispatchOutputFilter bizFilterMap={}",bizFilterMap.toString());
	}

	@Override
	public void prepare() throws AppException {
		logger.info("AccessDispatchOutputFilter prepare.");
	}

	@Override
	public boolean filter(Object data) {
		try {
			transData(data);
		} catch (Exception e) {
			// The names are reset so that a failed record leaves no stale pair behind; the record
			// is dropped whatever the mode.
			serviceName = "";
			dispatchName = "";
			logger.error("AccessDispatchOutputFilter filter error,",e);
			return false;
		}
		
		if (this.bizFilterMap.containsKey(this.serviceName)) {
			Map<String, Boolean> dispatchMap = this.bizFilterMap.get(serviceName);
			// Both the service and the dispatch must match: a listed service with an unlisted
			// dispatch falls through to the unlisted case.
			if (dispatchMap.containsKey(dispatchName)) {
				return inMode;
			}
	    }
		// Same as !inMode: an unlisted pair passes only in NOTIN mode.
		return inMode ? false : true;
	}
	
	/**
	 * Types are checked in order and the first match wins; QueueEntity supplies getServiceName
	 * where the output entities supply getBizCode. Any other type throws, which filter turns into
	 * false.
	 */
	private void transData(Object data) throws Exception {
		if (data instanceof AccessHdfsInOutEntity) {
			AccessHdfsInOutEntity hdfsOutput = (AccessHdfsInOutEntity) data;
			this.dispatchName = hdfsOutput.getDispatherName();
			this.serviceName = hdfsOutput.getBizCode();
		}else if (data instanceof AccessHbaseInOutEntity) {
			AccessHbaseInOutEntity hbaseOutput = (AccessHbaseInOutEntity) data;
			this.dispatchName = hbaseOutput.getDispatherName();
			this.serviceName = hbaseOutput.getBizCode();
		}else if (data instanceof KafkaSerializeEntity) {
			AccessKafkaSerializeEntity kafkasoe = (AccessKafkaSerializeEntity) data;
			this.dispatchName = kafkasoe.getDispatchName();
			this.serviceName = kafkasoe.getVerkey().getBizCode();
		}else if (data instanceof AccessFtpInOutEntity) {
			AccessFtpInOutEntity ftpOutput = (AccessFtpInOutEntity) data;
			this.dispatchName = ftpOutput.getDispatherName();
			this.serviceName = ftpOutput.getBizCode();
		}else if (data instanceof AccessSdtpInOutEntity) {
			AccessSdtpInOutEntity sdtpOutput = (AccessSdtpInOutEntity) data;
			this.dispatchName = sdtpOutput.getDispatherName();
			this.serviceName = sdtpOutput.getBizCode();
		}else if (data instanceof AccessEsInOutEntity) {
			AccessEsInOutEntity esOutput = (AccessEsInOutEntity) data;
			this.dispatchName = esOutput.getDispatherName();
			this.serviceName = esOutput.getBizCode();
		} else if (data instanceof AccessLocalInOutEntity) {
			AccessLocalInOutEntity localOutput = (AccessLocalInOutEntity) data;
			this.dispatchName = localOutput.getDispatherName();
			this.serviceName = localOutput.getBizCode();
		}
		else if (data instanceof QueueEntity) {
			QueueEntity queue = (QueueEntity) data;
			this.dispatchName = queue.getDispatherName();
			this.serviceName = queue.getServiceName();
		}else {
			throw new Exception("AccessDispatchOutputFilter transData error, class="+data.getClass());
		}
	}

	@Override
	public void setParams(List<ParamDefConfig> params) {
		// The map is rebuilt on every call, so earlier parameters are discarded; with null params
		// it stays empty, and in the default IN mode every record is then dropped.
		this.bizFilterMap = new HashMap<String,Map<String,Boolean>>();
		try {
			if (params != null) {
				for (ParamDefConfig param:params) {
					// Names are matched case-insensitively after trimming; the plain
					// serviceName:dispatchName name means IN mode.
					String paramName = param.getParamName().trim();
					String paramValue = param.getParamValue().trim();
					if ("serviceName:dispatchName-IN".equalsIgnoreCase(paramName) || "serviceName:dispatchName".equalsIgnoreCase(paramName)) {
						inMode = true;
						// Example: value "A:a;B:b" yields {A={a}, B={b}} with each piece trimmed;
						// an entry that splits into fewer than two parts fails on vals[1], and
						// that failure is rethrown below as a RuntimeException.
						String[] values = StringUtil.split(paramValue,";");
						for (String val:values) {
							String[] vals = StringUtil.split(val, ":");
							String bizcodeKey = vals[0].trim();
							String dispatchKey = vals[1].trim();
							Map<String,Boolean> dispatchMap = null;
							if (this.bizFilterMap.containsKey(bizcodeKey)) {
								dispatchMap = this.bizFilterMap.get(bizcodeKey);
							}
							else {
								dispatchMap = new HashMap<String, Boolean>();
								this.bizFilterMap.put(bizcodeKey, dispatchMap);
							}
							dispatchMap.put(dispatchKey, true);
						}
					}
					else if ("serviceName:dispatchName-NOTIN".equalsIgnoreCase(paramName)) {
						inMode = false;
						String[] values = StringUtil.split(paramValue,";");
						for (String val:values) {
							String[] vals = StringUtil.split(val,":");
							String bizcodeKey = vals[0].trim();
							String dispatchKey = vals[1].trim();
							Map<String,Boolean> dispatchMap = null;
							if (this.bizFilterMap.containsKey(bizcodeKey)) {
								dispatchMap = this.bizFilterMap.get(bizcodeKey);
							}
							else {
								dispatchMap = new HashMap<String, Boolean>();
								this.bizFilterMap.put(bizcodeKey, dispatchMap);
							}
							// NOTIN entries store false, but filter ignores the value, so a pair
							// listed under both IN and NOTIN counts simply as listed.
							dispatchMap.put(dispatchKey, false);
						}
					}
					else {
						// An unknown name is only logged; it adds no pairs and leaves the mode as
						// it was.
						logger.error("AccessDispatchOutputFilter params error,please check,param'name={},right name is [serviceName:dispatchName-IN] or [serviceName:dispatchName-NOTIN]",paramName);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("AccessDispatchOutputFilter error,",e);
		}
	}
	
	/**
	 * Manual check of NOTIN mode with pairs A:a and B:b: data1 (A, b) is not a listed pair and so
	 * passes (a=true); f is an unrecognised type and is dropped (d=false); data3 (C, c) has an
	 * unlisted service and passes (c=true).
	 */
	public static void main(String[] args) {
		AccessDispatchOutputFilter filter = new AccessDispatchOutputFilter();
		List<ParamDefConfig> params = new ArrayList<ParamDefConfig>();
		ParamDefConfig param = new ParamDefConfig();
		params.add(param);
		param.setParamName("serviceName:dispatchName-notin");
		String val = "A:a;B:b";
		param.setParamValue(val);
		filter.setParams(params);
		try {
			filter.init();
			filter.prepare();
		} catch (AppException e) {
			e.printStackTrace();
		}
		AccessHdfsInOutEntity data1 = new AccessHdfsInOutEntity();
		data1.setBizCode("A");
		data1.setDispatherName("b");
		boolean a = filter.filter(data1);
		

		AccessKafkaSerializeEntity data2 = new AccessKafkaSerializeEntity(0,"A");
		data2.setDispatchName("a");
		boolean b = filter.filter(data2);
		
		AccessFileEntity f = new AccessFileEntity();
		boolean d = filter.filter(f);
		
		QueueEntity data3 = new QueueEntity();
		data3.setServiceName("C");
		data3.setDispatherName("c");
		boolean c = filter.filter(data3);
		
		System.err.println("a="+a);
		System.err.println("b="+b);
		System.err.println("c="+c);
		System.err.println("d="+d);
	}

}
